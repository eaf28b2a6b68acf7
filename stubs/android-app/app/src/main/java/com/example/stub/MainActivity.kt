package com.example.stub

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val greeting = "Hello from the stub app"
        val counter = greeting.length * 2
        val message = "$greeting has $counter"
        println(message.uppercase())
        title = message.lowercase()
    }
}
