/*
 * Turns the filter text that a page passes on (a JSON array of property, compare and value)
 * back into query filters.
 */
package kd.fi.fcc.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

/**
 * 结账字符串工具
 */
public class FccStringUtils {
    /**
     * 把过滤条件文本解析为过滤条件，文本是条件的 JSON 数组，
     * 如 [{"property":"billstatus","cp":"=","value":"C"}]
     */
    public static QFilter[] parseQFilters(String filterText) {
        JSONArray items = JSON.parseArray(filterText);
        QFilter[] filters = new QFilter[items.size()];
        for (int i = 0; i < filters.length; i++) {
            JSONObject item = items.getJSONObject(i);
            filters[i] = new QFilter(item.getString("property"), item.getString("cp"), item.get("value"));
        }
        return filters;
    }
}
