/*
 * Abstract activity base whose subclasses reload their content, optionally showing progress.
 */
package com.miriro.jmssa;

abstract public class NewsUI extends BaseActivty {
	public abstract void loadBody(boolean showProcess);
}
