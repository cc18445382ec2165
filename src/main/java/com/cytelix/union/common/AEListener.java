package com.cytelix.union.common;

import java.util.Map;

/** The answer of an SDK call: its fields, and whether it succeeded. */
public interface AEListener {
    void onFinish(Map<String, String> datas, boolean isSuccess);
}
