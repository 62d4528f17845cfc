/*
 * Single-method contract mapping a string to an object; implementations decide how.
 */
package app.ralvorio;

public interface Resolver {

	public abstract Object resolve(String s);
}
