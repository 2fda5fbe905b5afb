/*
 * Checked exception that only carries a message string.
 */
package it.weblink.Utils;

public class CacheDimOutOfBoundsException extends Exception {

	private static final long serialVersionUID = 1L;

	public CacheDimOutOfBoundsException (String msg) {
        super(msg);
    }
}
