package com.elralio.smarthome.support.api.bean.record;

/**
 * Payload type RecordTypeMap names for the unlock records (Dev0201 to Dev0204). No code reads its
 * fields yet, so it holds none.
 */
public class UnlockRecordArgs {
}
