/*
 * Pins ErrorInfo's wrapping constructor. A plain ErrorInfo passes on its code (7 here), its
 * message, and itself as the exception. An anonymous subclass of ErrorInfo keeps its message but
 * gives code -1, and so does an IllegalStateException.
 */
package com.elnetix.piratesfantasy.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ErrorInfoTest {

	@Test
	public void codeIsCopiedOnlyFromAnExactErrorInfo() {
		ErrorInfo cause = new ErrorInfo("no gold", 7);
		ErrorInfo wrapped = new ErrorInfo(cause);
		assertEquals(7, wrapped.getErrorCode());
		assertEquals("no gold", wrapped.getMessage());
		assertSame(cause, wrapped.getException());

		ErrorInfo fromSubclass = new ErrorInfo(new ErrorInfo("no ship", 9) {
		});
		assertEquals(-1, fromSubclass.getErrorCode());
		assertEquals("no ship", fromSubclass.getMessage());

		assertEquals(-1, new ErrorInfo(new IllegalStateException("lost")).getErrorCode());
	}
}
