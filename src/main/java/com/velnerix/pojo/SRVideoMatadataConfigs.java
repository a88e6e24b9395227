/*
 * Maps one video encoding preset (frame rate, resolution, bit rates, encoder and profile) to a row
 * of the matadata_configs table, keyed by an auto-increasing _id. Presets arrive as JSON through
 * parseJson2Bean. They are then stored in bulk with insertOrUpdateList, read back with
 * listAllConfigs or wiped with deleteAll, and each of these hands this class to the shared
 * SRObject helpers.
 */
package com.velnerix.pojo;

import com.velnerix.pojo.annotation.SRAutoIncrease;
import com.velnerix.pojo.annotation.SRTable;
import com.velnerix.util.JSONUtil;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SRTable(name="matadata_configs",primaryKey="_id")
public class SRVideoMatadataConfigs extends SRObject implements Serializable  {

	private static final long serialVersionUID = 1L;
	/**
	 * Marked auto-increasing and named as primary key by the table annotation; configId is a
	 * separate value taken from the JSON.
	 */
	@SRAutoIncrease
	public Long _id;

	public Integer configId;
	public Integer frameRate;
	public String configName;
	public String resolution;
	public String resolution_hw;
	public String encoderType;
    public String videoProfile;
	public Integer videoBitRate;
	public Integer audioBitRate;

	public SRVideoMatadataConfigs() {

	}
	public SRVideoMatadataConfigs(Integer id, String name, Integer frameRate,
								  String resolution, String resolution_hw,
								  Integer videoBitRate, Integer audioBitRate, String encoderType, String videoProfile) {
		this.configId = id;
		this.configName = name;
		this.frameRate = frameRate;
		this.resolution = resolution;
		this.resolution_hw = resolution_hw;
		this.videoBitRate = videoBitRate;
		this.audioBitRate = audioBitRate;
		this.encoderType = encoderType;
		this.videoProfile = videoProfile;

	}


    /**
     * Lists the preset fields for logging; encoderType and videoProfile are not included in the
     * text.
     */
    @Override
    public String toString() {
        return "configId:"+this.configId+",configName:"+this.configName+","
                +"frameRate:"+this.frameRate+",resolution:"+this.resolution+","
                +"resolution_hw:"+this.resolution_hw+","
                +"videoBitRate:"+this.videoBitRate+
                "audioBitRate:" + this.audioBitRate;
    }
	
	public static void deleteAll(){
		removeAll(SRVideoMatadataConfigs.class);
	}

	public static List<SRVideoMatadataConfigs> listAllConfigs() {
		return listByCondition(SRVideoMatadataConfigs.class, null,null, null);
	}

	public static boolean insertOrUpdateList(List<SRVideoMatadataConfigs> matadataConfigs) {
		return insertOrUpdateList(SRVideoMatadataConfigs.class, matadataConfigs, null);
	}

	/**
	 * Reads one key at a time. A missing encoderType falls back to "hardware" and a missing
	 * videoProfile to "baseline". The other fields keep whatever the JSONUtil getters return.
	 */
	public static SRVideoMatadataConfigs parseJson2Bean(JSONObject obj) throws JSONException {
		SRVideoMatadataConfigs bean = new SRVideoMatadataConfigs();
		bean.configId = JSONUtil.getIntI(obj, "configId");
		bean.configName = JSONUtil.getStringI(obj, "configName");
		bean.frameRate = JSONUtil.getIntI(obj, "frameRate");
		
		// The resolution field is filled from the JSON key resolution_sw, not resolution, so it
		// pairs with resolution_hw.
		bean.resolution = JSONUtil.getStringI(obj, "resolution_sw");
		bean.resolution_hw = JSONUtil.getStringI(obj, "resolution_hw");
		
		bean.videoBitRate = JSONUtil.getIntI(obj, "videoBitRate");
		bean.audioBitRate = JSONUtil.getIntI(obj, "audioBitRate");
		bean.encoderType = JSONUtil.getStringI(obj, "encoderType");
		if (bean.encoderType == null) {
			bean.encoderType = "hardware";
		}
		bean.videoProfile = JSONUtil.getStringI(obj, "videoProfile");
		if (bean.videoProfile == null) {
			bean.videoProfile = "baseline";
		}
		return bean;
	}

}
