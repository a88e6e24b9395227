/*
 * Base for listeners whose identity is the class-name string given at construction. equals,
 * hashCode and compareTo all use classFullName, so the sorted sets in DownloadTask hold at most
 * one listener per name.
 */
package com.velnerix.youplay.download.network;

public abstract class MutipleListener implements Comparable<Object>{
	protected String classFullName="";
	public MutipleListener(String cfn) {
		this.classFullName = cfn;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MutipleListener)) {
			return false;
		}
		MutipleListener anotherObejct = (MutipleListener) o;
		return this == anotherObejct?true:anotherObejct.classFullName.equals(classFullName);
	}

	@Override
	public int hashCode() {
		return classFullName.hashCode();
	}

	@Override
	public int compareTo(Object o) {
		if (!(o instanceof MutipleListener)) {
			return -1;
		}
		MutipleListener anotherObejct = (MutipleListener) o;
		return classFullName.compareTo(anotherObejct.classFullName);
	}
}
