/*
 * The library's example: connects to the TRE stand-in through conf/EJIENVFILE, makes a call,
 * subscribes to events, posts one, receives it and disconnects. The README shows how to run it.
 */
package com.renlalio.eji.example;

import com.renlalio.eji.tre.TreConnection;
import com.renlalio.eji.tre.TreEventHandler;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class EjiExample {

	public static void main(String[] args) throws Exception {
		TreConnection conn = new TreConnection();
		conn.treConnect("demo", "demo", "example");

		Object words = conn.treVariantCall("Text.split$[]", new Date(),
				new Object[] {"call,subscribe,post", ","});
		System.out.println("Text.split$[] returned " + words);

		conn.treEventSetHandler(new TreEventHandler() {
			public void handleEvent(String eventName, List eventData) {
				System.out.println("Received event " + eventName + " " + eventData);
			}
		});
		conn.treEventSubscribe("example\\..*");
		conn.treEventPostx("example.hello", Arrays.asList("hello", Long.valueOf(42)));
		for (int i = 0; i < 100 && conn.treEventCheck() == 0; i++) {
			Thread.sleep(50);
		}

		conn.treDisconnect();
		System.out.println("Disconnected");
	}
}
