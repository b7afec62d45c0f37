/*
 * Stores any serializable object under a file name in the app's private storage and reads it back
 * with Java serialization. writeObject replaces the whole file each time, and both methods close
 * their stream in finally even when serialization throws.
 */
package com.raltaro.dorado;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps serialized objects in the app's private files, one file per key. Reading a key that was
 * never written throws FileNotFoundException.
 */
public class InternalStorage {

	public static void writeObject(Context context, String key, Object object) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
	}

	public static Object readObject(Context context, String key) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(key));
		try {
			// The caller must cast the result; ClassNotFoundException arises if the stored class
			// is no longer present.
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
