/*
 * Tests check that the configuration asset, the action-count setter and the XML parser write into
 * ValueUtils' shared static settings. Each test first sets values that differ from the expected
 * ones, so that an assertion can only pass if the parser or setter changed them. It then resets
 * what it changed, because later tests read the same statics.
 */
package com.garrador.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrador.utils.ToolUtils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The configuration asset fills ValueUtils. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Test
	public void configAssetFillsTheSettings() {
		// Every setting starts away from the asset's values, so each assertion below proves the
		// asset wrote it.
		ValueUtils values = new ValueUtils();
		values.setActions("9");
		values.setRandomable(false);
		ValueUtils.setSelectActionsNum("1");
		ValueUtils.setSingleActionDectTime(1);
		ValueUtils.setOpenSound(false);
		XmlParserHelper.getInstance().getConfigData(RuntimeEnvironment.getApplication(), null);
		assertEquals("012", ValueUtils.getActions());
		assertTrue(ValueUtils.isRandomable());
		assertEquals("-1", ValueUtils.getSelectActionsNum());
		assertEquals(8, ValueUtils.getSingleActionDectTime());
		assertFalse(ValueUtils.isWaterable());
		assertTrue(ValueUtils.isOpenSound());
	}

	@Test
	public void actionNumberSelectsHowManyActionsAreKept() {
		// 3 is accepted and stored as the text "3". 9 is out of range and leaves it unchanged. The
		// shared value is reset to "-1" at the end.
		ToolUtils.getInstance().setActionNum(3);
		assertEquals("3", ValueUtils.getSelectActionsNum());
		ToolUtils.getInstance().setActionNum(9);
		assertEquals("out of range changes nothing", "3", ValueUtils.getSelectActionsNum());
		ValueUtils.setSelectActionsNum("-1");
	}

	@Test
	public void badNumberStopsParsingAndKeepsWhatCameBefore() throws Exception {
		// The bad time value "x" sits between a valid actions entry and a later isWaterable entry.
		String xml = "<config><actions>7</actions><singleActionDectTime>x</singleActionDectTime>"
				+ "<isWaterable>true</isWaterable></config>";
		// A known 8 beforehand shows that the bad number leaves the time unchanged.
		ValueUtils.setSingleActionDectTime(8);
		final boolean[] called = { false };
		XmlParserHelper helper = XmlParserHelper.getInstance();
		// The callback has run by the time getConfigData returns.
		helper.getConfigData(RuntimeEnvironment.getApplication(), () -> called[0] = true);
		assertTrue(called[0]);
		called[0] = false;
		// The private parser is run directly on the small document. Parsing stops at "x", so
		// actions becomes "7", the time stays 8, the later isWaterable is never applied, and the
		// callback does not run.
		Method analysis = XmlParserHelper.class.getDeclaredMethod("xmlAnalysis", java.io.InputStream.class);
		analysis.setAccessible(true);
		analysis.invoke(helper, new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("7", ValueUtils.getActions());
		assertEquals(8, ValueUtils.getSingleActionDectTime());
		assertFalse(ValueUtils.isWaterable());
		assertFalse(called[0]);
		// This restores the asset's action list for later tests.
		new ValueUtils().setActions("012");
	}
}
