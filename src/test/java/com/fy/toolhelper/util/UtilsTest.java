/*
 * Checks the small helpers in StringUtils, ValidateUtils and ExceptionUtils. The helpers cover ID
 * and string building, URL pattern matching, membership and text validity, and stack-frame
 * filtering by package.
 */
package com.fy.toolhelper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void stringUtilsBuildsIdsAndMatchesUrlPatterns() {
		// The prefix is followed by 32 uppercase hex digits.
		assertTrue(StringUtils.generateUUIDStr("P-").matches("P-[0-9A-F]{32}"));
		assertEquals("a1b", StringUtils.concatAsStr("a", 1, 'b'));
		// "*" stands for one path segment. A pattern without a wildcard matches as a path suffix,
		// so "/x/list" matches "/list" but "/list/x" does not. "*.jpg" fails when ".jpg" is not at
		// the end.
		assertTrue(StringUtils.matchesUrlPattern("/a/b/list", "/a/*/list"));
		assertFalse(StringUtils.matchesUrlPattern("/list/a/b", "/a/*/list"));
		assertTrue(StringUtils.matchesUrlPattern("/x/list", "/list"));
		assertFalse(StringUtils.matchesUrlPattern("/list/x", "/list"));
		assertTrue(StringUtils.matchesUrlPattern("/any/page", "*"));
		assertFalse(StringUtils.matchesUrlPattern("/a.jpg/x", "*.jpg"));
	}

	@Test
	public void validateUtilsChecksMembershipAndValidText() {
		assertTrue(ValidateUtils.isObjIn(2, 1, 2));
		// null never counts as a member, even against a null candidate.
		assertFalse(ValidateUtils.isObjIn(null, (Object) null));
		assertTrue(ValidateUtils.isStringIn("A", "b", "a"));
		assertFalse(ValidateUtils.isStringIn("c", "b", "a"));
		// A lone space is valid text, while "NULL" and "Undefined" are rejected regardless of
		// case.
		assertTrue(ValidateUtils.validateString(" "));
		assertFalse(ValidateUtils.validateString("NULL"));
		assertFalse(ValidateUtils.validateString("Undefined"));
		assertTrue(ValidateUtils.validateIDString("12"));
		assertFalse(ValidateUtils.validateIDString("1a"));
	}

	@Test
	public void exceptionUtilsListsFramesOfPackage() {
		List<String> lines = ExceptionUtils.getExceptionCodeLineNumberMsg(new Exception(), "com.fy.toolhelper.util");
		assertEquals(1, lines.size());
		// Only frames whose class lies in the given package are kept, leaving just this test
		// method's frame.
		assertTrue(lines.get(0), lines.get(0).matches("com\\.fy\\.toolhelper\\.util\\.UtilsTest\\.exceptionUtilsListsFramesOfPackage\\(UtilsTest\\.java:\\d+\\)"));
		assertTrue(ExceptionUtils.getExceptionCodeLineNumberMsg(new Exception(), "org.none").isEmpty());
		// A null exception or package gives an empty list.
		assertTrue(ExceptionUtils.getExceptionCodeLineNumberMsg(null, null).isEmpty());
	}
}
