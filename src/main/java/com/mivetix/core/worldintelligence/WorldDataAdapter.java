package com.mivetix.core.worldintelligence;

/**
 * 世界数据适配器接口。
 * 允许将客户端世界数据对接到世界智能层。
 * 实现者负责将游戏客户端的世界状态（方块、实体、生物群系等）
 * 映射为世界智能可理解的格式。
 */
public interface WorldDataAdapter {

    /**
     * 当世界扫描开始时回调。
     *
     * @param x 区块 X 坐标
     * @param z 区块 Z 坐标
     */
    void onScanStart(int x, int z);

    /**
     * 当世界扫描完成时回调。
     *
     * @param x 区块 X 坐标
     * @param z 区块 Z 坐标
     * @param dataDescription 扫描数据描述
     */
    void onScanComplete(int x, int z, String dataDescription);

    /**
     * 当探索报告生成时回调。
     *
     * @param reportText 报告文本
     */
    void onReportGenerated(String reportText);

    /**
     * 返回当前世界描述/标识。
     *
     * @return 世界名称或标识
     */
    String getWorldName();
}
