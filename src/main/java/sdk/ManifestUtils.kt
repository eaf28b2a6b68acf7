/*
 * Runs XPath queries over one parsed manifest Document to read node values, node lists, attribute
 * maps and the attributes of each activity element. ofPath builds the instance from a file. Each
 * query then creates its own XPath evaluator against that shared document, which nothing here
 * modifies.
 */
package sdk

import java.io.File
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

class ManifestUtils(
    private val manifest: Document
) {
    fun getValueByXPath(xpath: String): String? =
        (XPathFactory.newInstance().newXPath().evaluate(
            xpath,
            manifest,
            XPathConstants.NODE
        ) as Node?)?.nodeValue

    fun getNodesList(xpath: String): NodeList =
        XPathFactory.newInstance().newXPath().evaluate(
            xpath,
            manifest,
            XPathConstants.NODESET
        ) as NodeList

    /**
     * Reads the attributes of the first matching node, keyed by nodeName, so a prefixed attribute
     * keeps its prefix, as in android:name. If nothing matches, or the match has no attributes,
     * this throws rather than returning an empty map.
     */
    fun getAttributes(xpath: String): Map<String, String> {
        val attr =  mutableMapOf<String, String>()
        val attributes = (XPathFactory.newInstance().newXPath().evaluate(
            xpath,
            manifest,
            XPathConstants.NODE
        ) as Node).attributes
        for (i in 0 until attributes.length) {
            val attribute = attributes.item(i)
            if (attribute.nodeType == Node.ATTRIBUTE_NODE) {
                val nodeName = attribute.nodeName
                val nodeValue = attribute.nodeValue
                attr[nodeName] = nodeValue
            }
        }
        return attr
    }

    companion object {
        /**
         * Reads the whole file as text before parsing. Parse errors and an unsupported parser
         * feature propagate as exceptions.
         */
        fun ofPath(path: File): ManifestUtils =
            ManifestUtils(
                (DocumentBuilderFactory.newInstance().apply {
                    // Manifests need no DTD; refusing it blocks external entities
                    setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                }.newDocumentBuilder())
                .parse(
                    InputSource(
                        StringReader(path.absoluteFile.readText())
                    )
                )
            )

        // Keys are random ids, values are the attributes of each activity
        val ManifestUtils.activities: Map<String, Map<String, String>>
            get() {
                val activityNodes = getNodesList(
                    "/manifest/application/activity"
                )
                val activityMap = mutableMapOf<String, Map<String, String>>()
                for (i in 0 until activityNodes.length) {
                    val attr = mutableMapOf<String, String>()
                    val activity = activityNodes.item(i)
                    val name = activity.nodeName
                    if (name == "activity") {
                        // Ids are drawn again on every read, so keys differ between calls and
                        // cannot identify the same activity twice.
                        val id = (Int.MAX_VALUE / 2..Int.MAX_VALUE).random()
                        val attributes = activity.attributes
                        for (j in 0 until attributes.length) {
                            val attribute = attributes.item(j)
                            if (attribute.nodeType == Node.ATTRIBUTE_NODE) {
                                val nodeName = attribute.nodeName
                                val nodeValue = attribute.nodeValue
                                attr[nodeName] = nodeValue
                            }
                        }
                        activityMap[id.toString()] = attr
                    }
                }
                return activityMap
            }
    }
}
