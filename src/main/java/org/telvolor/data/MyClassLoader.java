/*
 * A class loader that returns the given class for that class's exact name and passes every other
 * name to the parent's loadClass.
 */
package org.telvolor.data;

class MyClassLoader extends ClassLoader {
	private final Class<?> myClass;
	private String myClassName;

	public MyClassLoader(Class<?> clazz) {
		myClass = clazz;
		myClassName = myClass.getName();
	}
	
	@Override
	protected Class<?> loadClass(String className,
	        boolean resolve)
	        throws ClassNotFoundException {
		return (myClassName.equals(className)) ? myClass : super.loadClass(className, resolve);
	}

}
