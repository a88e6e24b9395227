/*
 * Holds one process-wide loader that turns a URI or stream into an HFJSONSource for the danmaku
 * parser to read. Each load call replaces the stored source, so getDataSource returns whatever any
 * caller loaded last.
 */
package com.velnerix.widget.danmu;

import java.io.InputStream;

import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;

/**
 * 自定义弹幕加载器
 *
 * 1、单例模式
 */

public class HFDanmakuLoader implements ILoader {
    /**
     * volatile so the double-checked lazy creation in instance() gives other threads a fully built
     * object.
     */
    private static volatile HFDanmakuLoader instance = null;
    private HFJSONSource dataSource;

    private HFDanmakuLoader() {
    }

    public static ILoader instance() {
        if (instance == null) {
            synchronized (HFDanmakuLoader.class) {
                if (instance == null) {
                    instance = new HFDanmakuLoader();
                }
            }
        }
        return instance;
    }

    @Override
    public HFJSONSource getDataSource() {
        return this.dataSource;

    }


    @Override
    public void load(String uri) throws IllegalDataException {
        try {
            // Any failure while building the source, of whatever type, surfaces as
            // IllegalDataException, and dataSource keeps its previous value because the assignment
            // never happens.
            dataSource = new HFJSONSource(uri);
        } catch (Exception e) {
            throw new IllegalDataException(e);
        }
    }

    @Override
    public void load(InputStream stream) throws IllegalDataException {
        try {
            dataSource = new HFJSONSource(stream);
        } catch (Exception e) {
            throw new IllegalDataException(e);
        }
    }

}
