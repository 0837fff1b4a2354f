package com.elralio.smarthome.support.api.bean.record;

/**
 * Payload type RecordTypeMap names for the curtain record (Dev0503). No code reads its fields
 * yet, so it holds none.
 */
public class CurtainRecordArgs {
}
