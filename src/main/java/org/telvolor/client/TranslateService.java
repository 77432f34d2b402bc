/*
 * Declares text translation with a callback, and cancellation by key and callback.
 */
package org.telvolor.client;

public interface TranslateService {

	String translate(String text, Callback<String> cb);

	void discardTranslate(String key, Callback<String> cb);

}
