package com.mirabex.tunekast3.utils;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps one object of each class in the app's files, by the class's name.
 */
@Singleton
public class StorageDAO {

	@Inject
	private Application application;

	public void storeData(Serializable data) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(data.getClass())));
		out.writeObject(data);
		out.close();
	}

	/**
	 * The stored object of that class, or null when there is none or it can't be read. With
	 * removeAfterRestore it is restored only once.
	 */
	public Object restoreDataWithParam(Class<?> dataClass, boolean removeAfterRestore) {
		File file = getFile(dataClass);
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			Object data = in.readObject();
			in.close();
			if (removeAfterRestore) {
				file.delete();
			}
			return dataClass.cast(data);
		} catch (Exception e) {
			return null;
		}
	}

	private File getFile(Class<?> dataClass) {
		return new File(application.getFilesDir(), dataClass.getName());
	}
}
