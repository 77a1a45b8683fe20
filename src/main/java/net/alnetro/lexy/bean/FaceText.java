/*
 * Wraps a single text string; the class holds no other state or behaviour.
 */
package net.alnetro.lexy.bean;

public class FaceText {
	public String text;

	public FaceText(String text) {
		this.text = text;
	}
}
