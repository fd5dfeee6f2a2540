/*
 * Checks that ModelHelper, built from a model name, selects that model's mode and sets its feature
 * flags, camera count and recording suffix. It also checks the tables that map spinner positions
 * to device bytes and back. Each test probes several models, then calls assertArraysMatchCounts to
 * check that every named string array has as many entries as its mode count. An empty name must
 * leave the defaults in place.
 */
package com.velvalia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.velvalia.app02shc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class ModelHelperTest {
	// Each spinner array a model names holds as many entries as the mode count paired with it.
	private static void assertArraysMatchCounts(ModelHelper m) {
		Resources r = RuntimeEnvironment.getApplication().getResources();
		// Pairs each mode count with its string array's resource id. Counts of 0 are skipped, so a
		// model may name a placeholder array for modes it lacks.
		int[][] pairs = {
				{m.getSupportCameraCount(), m.getSupportCameraNameArrayResID()},
				{m.getSupportVideoQualityModes(), m.getSupportVideoQualityModesArrayResID()},
				{m.getSupportVideoBrightnessModes(), m.getSupportVideoBrightnessModesArrayResID()},
				{m.getSupportVideoFlipModes(), m.getSupportVideoFlipModesArrayResID()},
				{m.getSupportVideoEnvironmentModes(), m.getSupportVideoEnvironmentModesArrayResID()},
				{m.getSupportObjectDetectModes(), m.getSupportObjectDetectModesArrayResID()},
				{m.getSupportObjectDetectSetupInSwMotionV09(), m.getSupportObjectDetectSetupInSwMotionV09ArrayResID()}};
		for (int[] p : pairs) {
			// The model name is the failure message, so a mismatch shows which model broke.
			if (p[0] > 0) assertEquals(m.getModeName(), p[0], r.getStringArray(p[1]).length);
		}
	}

	@Test
	public void modelClassesAreCopiedBySetParam() {
		ModelHelper m = new ModelHelper("WAPP-ESR1");
		assertEquals(ModelHelper.DEV_MODE_WAPPESR, m.getModel());
		assertTrue(m.isSupportPTZ() && m.isSupportIntercom() && m.isSupportSensorBinding() && m.isSupportSirenAlarm());
		assertTrue(m.isSupportWideScreen() && m.isSupportMultiHD());
		assertEquals(1, m.getSupportCameraCount());
		assertEquals(".avi", m.getVideoSubName());
		// Position 2 maps to byte 6 and byte 6 maps back to position 2; position 3 maps to byte 2.
		assertEquals(6, m.getSupportVideoQualityByte(2));
		assertEquals(2, m.getSupportVideoQualityByte(3));
		assertEquals(2, m.getSupportVideoQualitySelection((byte) 6));
		// Detect position 1 gives byte 3 and position 2 gives 0; byte 1 has no position, so the
		// reverse lookup answers -1.
		assertEquals(3, m.getSupportObjectDetectModeByte(1));
		assertEquals(0, m.getSupportObjectDetectModeByte(2));
		assertEquals(-1, m.getSupportObjectDetectModeSelection((byte) 1));
		assertArraysMatchCounts(m);

		m = new ModelHelper("RVDP-ES2");
		assertEquals(ModelHelper.DEV_MODE_RVDP_ES, m.getModel());
		assertFalse(m.isSupportPTZ() || m.isSupportAdjustVideoQuality() || m.isSupportMelody());
		assertTrue(m.isSupportIntercom() && m.isSupportSwMotionDetect());
		assertEquals(0, m.getSupportVideoFlipModes());
		assertEquals(4, m.getSupportVideoQualityByte(1));
		// For this model, byte 3 sits at detect position 1.
		assertEquals(1, m.getSupportObjectDetectModeSelection((byte) 3));
		assertArraysMatchCounts(m);
	}

	@Test
	public void inlineCasesSetTheirOwnTables() {
		ModelHelper m = new ModelHelper("GMAPP5-X");
		assertEquals(ModelHelper.DEV_MODE_GMAPP5, m.getModel());
		assertTrue(m.isSupportIntercom() && m.isSupportPirDetect() && m.isSupportVideoQuality_HD());
		assertFalse(m.isSupportPTZ());
		assertEquals(1, m.getSupportCameraCount());
		assertEquals(".avi", m.getVideoSubName());
		assertEquals(6, m.getSupportVideoQualityByte(2));
		assertEquals(2, m.getSupportVideoQualityByte(7));
		assertEquals(3, m.getSupportVideoQualitySelection((byte) 5));
		assertEquals(3, m.getSupportObjectDetectModeByte(2));
		assertEquals(-1, m.getSupportObjectDetectModeSelection((byte) 2));
		assertArraysMatchCounts(m);

		m = new ModelHelper("HDNVR9");
		assertEquals(ModelHelper.DEV_MODE_HDNVR9, m.getModel());
		// Nine cameras, so the camera name array checked below needs nine entries.
		assertEquals(9, m.getSupportCameraCount());
		assertFalse(m.isSupportMultiHD());
		assertEquals(5, m.getSupportVideoQualityByte(2));
		assertEquals(0, m.getSupportVideoFlipModes());
		assertArraysMatchCounts(m);
	}

	@Test
	public void emptyNameKeepsTheDefaults() {
		ModelHelper m = new ModelHelper("");
		assertEquals(ModelHelper.DEV_MODE_UNKW, m.getModel());
		assertTrue(m.isSupportWideScreen() && m.isSupportMultiHD());
		assertFalse(m.isSupportRecordNow() || m.isSupportAudio());
		assertEquals(1, m.getSupportCameraCount());
		assertEquals(".avi", m.getVideoSubName());
		assertEquals(0, m.getSupportVideoQualityModes());
		// With no quality modes, position 0 still answers byte 2, and detect position 1 answers 0.
		assertEquals(2, m.getSupportVideoQualityByte(0));
		assertEquals(0, m.getSupportObjectDetectModeByte(1));
		assertEquals(R.array.spinner_array_none, m.getSupportVideoQualityModesArrayResID());
		assertArraysMatchCounts(m);
	}
}
