/*
 * Checks RequestUtils' typed getters against two sources, a mock request and a plain map. Blank,
 * "undefined" and "null" text counts as absent, and a default or null is returned. Numbers, enums,
 * dates, Base64 and JSON arrays are parsed, with de-duplication that keeps first occurrences. A
 * missing array gives an empty list, and the request URI is rebuilt with slashes collapsed.
 */
package com.fy.toolhelper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.fy.toolhelper.db.Level;

public class RequestUtilsTest {

	@Test
	public void readsTypedArrayAndDateParametersFromRequest() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("s", "text");
		request.addParameter("blank", "  ");
		request.addParameter("undef", "undefined");
		request.addParameter("b", "TRUE");
		request.addParameter("i", "5");
		request.addParameter("d", "0.1");
		request.addParameter("big", "12345678901234567890.123");
		request.addParameter("level", "2");
		request.addParameter("levelName", "LOW");
		request.addParameter("date", "2026-01-02 03:04:05");
		request.addParameter("badDate", "soon");
		request.addParameter("b64", "aGk=");
		request.addParameter("arr", "[\"a\", \" b\",\"a\"]");
		request.addParameter("longs", "[3, 1, 3]");

		assertEquals("text", RequestUtils.getStringParameter(request, "s"));
		// Whitespace-only text counts as missing, so the default is returned.
		assertEquals("def", RequestUtils.getStringParameter(request, "blank", "def"));
		assertEquals("def", RequestUtils.getValidStringParameter(request, "undef", "def"));
		assertEquals("hi", RequestUtils.getBase64EncodingStringParameter(request, "b64"));
		assertTrue(RequestUtils.getBooleanParameter(request, "b"));
		// Names are tried in order: "missing" is absent, so "i" supplies 5.
		assertEquals(Integer.valueOf(5), RequestUtils.getIntegerParameter(request, "missing", "i"));
		// "undefined" counts as absent, so the default 9 is returned.
		assertEquals(Long.valueOf(9), RequestUtils.getLongParameter(request, "undef", 9L));
		assertEquals(new BigDecimal("0.1"), RequestUtils.getBigDemicalParameter(request, "d"));
		// The value exceeds long precision yet comes back exact as a BigDecimal.
		assertEquals(new BigDecimal("12345678901234567890.123"), RequestUtils.getBigDemicalParameter(request, "big"));
		// Both a numeric string and a constant name resolve to a Level constant.
		assertEquals(Level.HIGH, RequestUtils.getEnumParameter(request, "level", Level.class));
		assertEquals(Level.LOW, RequestUtils.getEnumParameter(request, "levelName", Level.class));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-02 03:04:05"), RequestUtils.getDateParameter(request, "date"));
		// Unparsable text yields null instead of an exception.
		assertNull(RequestUtils.getDateParameter(request, "badDate"));
		// Elements are trimmed, so " b" becomes "b"; duplicates stay here and are dropped only by
		// the WithoutRepeat variant, which keeps first-seen order.
		assertEquals(Arrays.asList("a", "b", "a"), RequestUtils.getJsonArrayParameter(request, "arr"));
		assertEquals(Arrays.asList("a", "b"), RequestUtils.getJsonArrayParameterWithoutRepeat(request, "arr"));
		assertEquals(Arrays.asList(3L, 1L, 3L), RequestUtils.getLongJsonArrayParameter(request, "longs"));
		assertEquals(Arrays.asList(3L, 1L), RequestUtils.getLongJsonArrayParameterWithoutRepeat(request, "longs"));
		// A missing parameter gives an empty list, not null.
		assertEquals(Collections.emptyList(), RequestUtils.getJsonArrayParameter(request, "missing"));
	}

	@Test
	public void readsTypedArrayAndDateParametersFromMap() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("i", 5);
		params.put("f", "2.5");
		params.put("big", "0.12345678901234567890");
		params.put("null", "null");
		params.put("level", "HIGH");
		params.put("date", "2026-01-02");
		params.put("tags", "a, b, a");
		params.put("longs", "1, 2, 1");

		// Non-string map values are converted, so the Integer 5 reads as "5".
		assertEquals("5", RequestUtils.getStringParameter(params, "i"));
		assertEquals(Integer.valueOf(5), RequestUtils.getIntegerParameter(params, "i"));
		assertEquals(Float.valueOf(2.5f), RequestUtils.getFloatParameter(params, "f"));
		assertEquals(new BigDecimal("0.12345678901234567890"), RequestUtils.getBigDemicalParameter(params, "big"));
		// The literal text "null" counts as absent, so the default false is returned.
		assertEquals(Boolean.FALSE, RequestUtils.getBooleanParameter(params, "null", false));
		assertEquals(Level.HIGH, RequestUtils.getEnumParameter(params, "level", Level.class));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-02"), RequestUtils.getDateParameter(params, "date", "yyyy-MM-dd"));
		// Map values may be plain comma-separated text rather than JSON; "a, b, a" gives a and b.
		assertEquals(Arrays.asList("a", "b"), RequestUtils.getJsonArrayParameterWithoutRepeat(params, "tags"));
		assertEquals(Arrays.asList(1L, 2L, 1L), RequestUtils.getLongJsonArrayParameter(params, "longs"));
		assertEquals(Collections.emptyList(), RequestUtils.getLongJsonArrayParameter(params, "missing"));
	}

	@Test
	public void requestUriCollapsesSlashesAndKeepsQuery() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServletPath("//a///b");
		assertEquals("/a/b", RequestUtils.getRequestUriWithQueryStr(request));
		// The query string is appended undecoded; %20 stays as is.
		request.setQueryString("x=1&y=%20");
		assertEquals("/a/b?x=1&y=%20", RequestUtils.getRequestUriWithQueryStr(request));
	}
}
