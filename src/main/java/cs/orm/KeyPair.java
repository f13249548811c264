/*
 * A name-to-value pair with a String key.
 */
package cs.orm;

import android.util.Pair;

/**
 * Пара "ключ-значение"
 */
public class KeyPair extends Pair<String, Object> {

	public KeyPair(String ks, Object obj) {
		super(ks, obj);
	}

}
