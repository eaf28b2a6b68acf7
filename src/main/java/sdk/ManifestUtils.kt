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

    fun getAttributes(xpath: String): Map<String, String> {
        val attr =  mutableMapOf<String, String>()
        val item = (XPathFactory.newInstance().newXPath().evaluate(
            xpath,
            manifest,
            XPathConstants.NODE
        ) as Node).attributes
        for (i in 0 until item.length) {
            val item2 = item.item(i)
            if (item2.nodeType.toInt() == Node.ATTRIBUTE_NODE.toInt()) {
                val nodeName = item2.nodeName
                val nodeValue = item2.nodeValue
                attr[nodeName] = nodeValue
            }
        }
        return attr
    }

    companion object {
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
                val ac = getNodesList(
                    "/manifest/application/activity"
                )
                val hMap = mutableMapOf<String, Map<String, String>>()
                for (i in 0 until ac.length) {
                    val attr = mutableMapOf<String, String>()
                    val item = ac.item(i)
                    val name = item.nodeName
                    if (name == "activity") {
                        val int = (Int.MAX_VALUE / 2..Int.MAX_VALUE).random()
                        val item2 = item.attributes
                        for (j in 0 until item2.length) {
                            val item3 = item2.item(j)
                            if (item3.nodeType.toInt() == Node.ATTRIBUTE_NODE.toInt()) {
                                val nodeName = item3.nodeName
                                val nodeValue = item3.nodeValue
                                attr[nodeName] = nodeValue
                            }
                        }
                        hMap[int.toString()] = attr
                    }
                }
                return hMap
            }
    }
}
