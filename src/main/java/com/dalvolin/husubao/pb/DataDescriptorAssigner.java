/*
 * Binds the protobuf file descriptor for the Data messages to static fields on Data once the
 * protobuf runtime has built that descriptor. The runtime calls assignDescriptors with the
 * finished root. The method stores the root, then walks the top-level message types by index 0
 * through 30, plus the two nested types of SparedFlow. For each one it stores the type's
 * Descriptor and a FieldAccessorTable that names the type's fields in order. All results land in
 * static fields of Data, so the method keeps no state of its own, and it returns no extension
 * registry.
 */
package com.dalvolin.husubao.pb;

/**
 * Holds no fields, so one instance can be reused. It serves as the callback that the protobuf
 * runtime invokes with the finished file descriptor.
 */
class DataDescriptorAssigner implements
        com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner {

    /**
     * Receives the descriptor built from the file's serialized definition and its dependencies.
     * Every step is a plain static write, so calling this again overwrites the earlier descriptors
     * and tables with new ones for the given root.
     */
    @Override
    public com.google.protobuf.ExtensionRegistry assignDescriptors(
            com.google.protobuf.Descriptors.FileDescriptor root) {
        // The root is stored before anything else because each top-level lookup below goes through
        // Data.getDescriptor() rather than the root parameter. The nested lookups further down
        // instead read SparedFlow's stored descriptor.
        Data.descriptor = root;
        // getMessageTypes() lists only top-level messages, in the order they are declared in the
        // .proto file. Index 0 is the type this code treats as Traffic. Inserting or reordering a
        // message in the schema shifts every later index, and each later get(n) would then bind
        // the wrong type.
        Data.internal_static_com_dalvolin_husubao_pb_Traffic_descriptor =
                Data.getDescriptor().getMessageTypes().get(0);
        // The string array is matched by position to the message's fields, and the runtime builds
        // accessor method names from each entry. For Traffic, the first field is reached through
        // methods named from Day and the second through methods named from Traffic. The array
        // needs one entry per field, in field order.
        Data.internal_static_com_dalvolin_husubao_pb_Traffic_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_Traffic_descriptor,
                new java.lang.String[] { "Day", "Traffic", });
        // Index 1 follows Traffic directly. The top-level list used here has 31 entries in all,
        // indices 0 to 30.
        Data.internal_static_com_dalvolin_husubao_pb_AppInfo_descriptor =
                Data.getDescriptor().getMessageTypes().get(1);
        // Nine names for nine fields. Position, not spelling alone, decides which field each
        // accessor serves, so swapping UseTraffic and UseFrequency here would pair both fields
        // with the wrong accessors.
        Data.internal_static_com_dalvolin_husubao_pb_AppInfo_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_AppInfo_descriptor,
                new java.lang.String[] { "PackageName", "SpareTraffic", "SpareTotalTraffic", "UseTraffic", "UseFrequency", "ImageQuality", "Applabel", "ChangedImageQuality", "ConsumeTraffic", });
        // GameInfo repeats several names from AppInfo (PackageName, UseFrequency, UseTraffic,
        // Applabel). Each table belongs to one message, so equal names in different arrays do not
        // clash.
        Data.internal_static_com_dalvolin_husubao_pb_GameInfo_descriptor =
                Data.getDescriptor().getMessageTypes().get(2);
        Data.internal_static_com_dalvolin_husubao_pb_GameInfo_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_GameInfo_descriptor,
                new java.lang.String[] { "PackageName", "Delay", "UseFrequency", "NetNode", "UseTraffic", "Applabel", });
        // Index 3. Its two entries name fields of AppList itself, not the GameInfo and AppInfo
        // message types at indices 2 and 1, even though the spellings match.
        Data.internal_static_com_dalvolin_husubao_pb_AppList_descriptor =
                Data.getDescriptor().getMessageTypes().get(3);
        Data.internal_static_com_dalvolin_husubao_pb_AppList_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_AppList_descriptor,
                new java.lang.String[] { "GameInfo", "AppInfo", });
        Data.internal_static_com_dalvolin_husubao_pb_TrafficList_descriptor =
                Data.getDescriptor().getMessageTypes().get(4);
        Data.internal_static_com_dalvolin_husubao_pb_TrafficList_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_TrafficList_descriptor,
                new java.lang.String[] { "LastMonth", "Traffic", });
        // The Linetype entry keeps its lower-case t. Entries are used exactly as given to form
        // method names, so changing the casing here alone would break the lookup.
        Data.internal_static_com_dalvolin_husubao_pb_NodeInfo_descriptor =
                Data.getDescriptor().getMessageTypes().get(5);
        Data.internal_static_com_dalvolin_husubao_pb_NodeInfo_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_NodeInfo_descriptor,
                new java.lang.String[] { "Name", "Ip", "Port", "Linetype", });
        Data.internal_static_com_dalvolin_husubao_pb_SupportGameInfo_descriptor =
                Data.getDescriptor().getMessageTypes().get(6);
        Data.internal_static_com_dalvolin_husubao_pb_SupportGameInfo_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_SupportGameInfo_descriptor,
                new java.lang.String[] { "PackageName", "AppLabel", "Port", "PackageNameRegex", });
        Data.internal_static_com_dalvolin_husubao_pb_SupportAppInfo_descriptor =
                Data.getDescriptor().getMessageTypes().get(7);
        Data.internal_static_com_dalvolin_husubao_pb_SupportAppInfo_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_SupportAppInfo_descriptor,
                new java.lang.String[] { "PackageName", "AppLabel", "WebpSupport", });
        // InitData's Gameinfo, Appinfo and Nodeinfo entries use a lower-case i, unlike the
        // GameInfo and AppInfo entries of AppList. Each spelling must match the accessors
        // generated for its own message, so the tables cannot be made uniform by hand.
        Data.internal_static_com_dalvolin_husubao_pb_InitData_descriptor =
                Data.getDescriptor().getMessageTypes().get(8);
        Data.internal_static_com_dalvolin_husubao_pb_InitData_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_InitData_descriptor,
                new java.lang.String[] { "Gameinfo", "Appinfo", "Nodeinfo", "Gamever", "Appver", "Nodever", });
        Data.internal_static_com_dalvolin_husubao_pb_Configurate_descriptor =
                Data.getDescriptor().getMessageTypes().get(9);
        Data.internal_static_com_dalvolin_husubao_pb_Configurate_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_Configurate_descriptor,
                new java.lang.String[] { "Power", "DataCompress", "StayNoticebar", "HandlerError", "CancelVPNConfirmCount", "DisconnectVPNDialogCount", "Initialize", "FirstEnterMain", });
        // SparedFlow at index 10 has nested types. Its descriptor is stored here, before the two
        // nested lookups below, because those lookups read it back from this static field.
        Data.internal_static_com_dalvolin_husubao_pb_SparedFlow_descriptor =
                Data.getDescriptor().getMessageTypes().get(10);
        Data.internal_static_com_dalvolin_husubao_pb_SparedFlow_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_SparedFlow_descriptor,
                new java.lang.String[] { "AppList", "DayList", "Year", "Month", });
        // Nested indices count within SparedFlow only: App is nested type 0 and Day is nested type
        // 1. Neither takes a slot in the top-level list, which is why UserAction below uses index
        // 11 directly after SparedFlow's 10.
        Data.internal_static_com_dalvolin_husubao_pb_SparedFlow_App_descriptor =
                Data.internal_static_com_dalvolin_husubao_pb_SparedFlow_descriptor.getNestedTypes().get(0);
        // App's table lists its own three fields. The parent table above covers only AppList,
        // DayList, Year and Month, not the fields of the nested types.
        Data.internal_static_com_dalvolin_husubao_pb_SparedFlow_App_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_SparedFlow_App_descriptor,
                new java.lang.String[] { "PackageName", "FlowThisMonth", "FlowTotal", });
        // The second nested type of SparedFlow. A third nested type added to the schema would need
        // its own lookup at nested index 2 here; without it, that type would get no stored
        // descriptor or accessor table.
        Data.internal_static_com_dalvolin_husubao_pb_SparedFlow_Day_descriptor =
                Data.internal_static_com_dalvolin_husubao_pb_SparedFlow_descriptor.getNestedTypes().get(1);
        Data.internal_static_com_dalvolin_husubao_pb_SparedFlow_Day_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_SparedFlow_Day_descriptor,
                new java.lang.String[] { "Day", "Flow", });
        Data.internal_static_com_dalvolin_husubao_pb_UserAction_descriptor =
                Data.getDescriptor().getMessageTypes().get(11);
        Data.internal_static_com_dalvolin_husubao_pb_UserAction_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_UserAction_descriptor,
                new java.lang.String[] { "Time", "UserId", "Action", "IntParam", "StrParam", "Version", "Channel", });
        // UserActionList has six fields. The array length must equal the field count, because the
        // runtime reads one entry per field when it sets up accessors, and a short array fails at
        // that point.
        Data.internal_static_com_dalvolin_husubao_pb_UserActionList_descriptor =
                Data.getDescriptor().getMessageTypes().get(12);
        Data.internal_static_com_dalvolin_husubao_pb_UserActionList_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_UserActionList_descriptor,
                new java.lang.String[] { "List", "LastReportDay", "ServiceTotalSeconds", "Version", "Channel", "LastReportSwitchStateDay", });
        Data.internal_static_com_dalvolin_husubao_pb_UserFeedback_descriptor =
                Data.getDescriptor().getMessageTypes().get(13);
        Data.internal_static_com_dalvolin_husubao_pb_UserFeedback_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_UserFeedback_descriptor,
                new java.lang.String[] { "Uuid", "Content", "Contact", "UserId", "Version", "MobileType", "Os", "Flag", });
        Data.internal_static_com_dalvolin_husubao_pb_UserFeedbackList_descriptor =
                Data.getDescriptor().getMessageTypes().get(14);
        Data.internal_static_com_dalvolin_husubao_pb_UserFeedbackList_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_UserFeedbackList_descriptor,
                new java.lang.String[] { "List", });
        // Each block from here on follows the same pattern of one descriptor and one table. Only
        // the index and the names change from block to block, so adding a message means adding one
        // more such pair with the next free index.
        Data.internal_static_com_dalvolin_husubao_pb_UserFeedbackQueryReply_descriptor =
                Data.getDescriptor().getMessageTypes().get(15);
        Data.internal_static_com_dalvolin_husubao_pb_UserFeedbackQueryReply_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_UserFeedbackQueryReply_descriptor,
                new java.lang.String[] { "UserId", "Uuid", });
        Data.internal_static_com_dalvolin_husubao_pb_UserFeedbackReplyList_descriptor =
                Data.getDescriptor().getMessageTypes().get(16);
        Data.internal_static_com_dalvolin_husubao_pb_UserFeedbackReplyList_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_UserFeedbackReplyList_descriptor,
                new java.lang.String[] { "List", });
        Data.internal_static_com_dalvolin_husubao_pb_UUID_descriptor =
                Data.getDescriptor().getMessageTypes().get(17);
        Data.internal_static_com_dalvolin_husubao_pb_UUID_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_UUID_descriptor,
                new java.lang.String[] { "UuidMost", "UuidLeast", });
        Data.internal_static_com_dalvolin_husubao_pb_UserFeedbackReply_descriptor =
                Data.getDescriptor().getMessageTypes().get(18);
        Data.internal_static_com_dalvolin_husubao_pb_UserFeedbackReply_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_UserFeedbackReply_descriptor,
                new java.lang.String[] { "Uuid", "Content", "SubmitTime", "ReplyTime", "State", });
        // Information names LastMonthReport as one of its fields, while LastMonthReport is also a
        // message of its own at index 20. The entry here only names an accessor; the message's
        // descriptor is bound in the next block.
        Data.internal_static_com_dalvolin_husubao_pb_Information_descriptor =
                Data.getDescriptor().getMessageTypes().get(19);
        Data.internal_static_com_dalvolin_husubao_pb_Information_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_Information_descriptor,
                new java.lang.String[] { "Uuid", "Type", "Title", "Content", "Time", "State", "LastMonthReport", });
        Data.internal_static_com_dalvolin_husubao_pb_LastMonthReport_descriptor =
                Data.getDescriptor().getMessageTypes().get(20);
        Data.internal_static_com_dalvolin_husubao_pb_LastMonthReport_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_LastMonthReport_descriptor,
                new java.lang.String[] { "Year", "Month", "Spared", "AppSparedList", });
        Data.internal_static_com_dalvolin_husubao_pb_AppSpared_descriptor =
                Data.getDescriptor().getMessageTypes().get(21);
        Data.internal_static_com_dalvolin_husubao_pb_AppSpared_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_AppSpared_descriptor,
                new java.lang.String[] { "Spared", "SparedTotal", "PackageName", });
        Data.internal_static_com_dalvolin_husubao_pb_AppSparedList_descriptor =
                Data.getDescriptor().getMessageTypes().get(22);
        Data.internal_static_com_dalvolin_husubao_pb_AppSparedList_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_AppSparedList_descriptor,
                new java.lang.String[] { "Item", });
        Data.internal_static_com_dalvolin_husubao_pb_InformationList_descriptor =
                Data.getDescriptor().getMessageTypes().get(23);
        Data.internal_static_com_dalvolin_husubao_pb_InformationList_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_InformationList_descriptor,
                new java.lang.String[] { "Info", });
        Data.internal_static_com_dalvolin_husubao_pb_DebugInfo_descriptor =
                Data.getDescriptor().getMessageTypes().get(24);
        Data.internal_static_com_dalvolin_husubao_pb_DebugInfo_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_DebugInfo_descriptor,
                new java.lang.String[] { "UserId", "Model", "OsVersion", "Sdk", "ErrorLog", });
        Data.internal_static_com_dalvolin_husubao_pb_SpeedTestResultRecord_descriptor =
                Data.getDescriptor().getMessageTypes().get(25);
        Data.internal_static_com_dalvolin_husubao_pb_SpeedTestResultRecord_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_SpeedTestResultRecord_descriptor,
                new java.lang.String[] { "Time", "Speed", "Delay", "Pass", "NetType", "NetName", });
        // SpeedTestResultRecordList and NetRepairRecordList below have identical name arrays. They
        // still need separate tables, because each table is built against its own message
        // descriptor.
        Data.internal_static_com_dalvolin_husubao_pb_SpeedTestResultRecordList_descriptor =
                Data.getDescriptor().getMessageTypes().get(26);
        Data.internal_static_com_dalvolin_husubao_pb_SpeedTestResultRecordList_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_SpeedTestResultRecordList_descriptor,
                new java.lang.String[] { "HisCount", "List", });
        Data.internal_static_com_dalvolin_husubao_pb_NetRepairRecord_descriptor =
                Data.getDescriptor().getMessageTypes().get(27);
        Data.internal_static_com_dalvolin_husubao_pb_NetRepairRecord_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_NetRepairRecord_descriptor,
                new java.lang.String[] { "Time", "State", "NetType", "NetName", });
        Data.internal_static_com_dalvolin_husubao_pb_NetRepairRecordList_descriptor =
                Data.getDescriptor().getMessageTypes().get(28);
        Data.internal_static_com_dalvolin_husubao_pb_NetRepairRecordList_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_NetRepairRecordList_descriptor,
                new java.lang.String[] { "HisCount", "List", });
        Data.internal_static_com_dalvolin_husubao_pb_AppTrafficInfo_descriptor =
                Data.getDescriptor().getMessageTypes().get(29);
        Data.internal_static_com_dalvolin_husubao_pb_AppTrafficInfo_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_AppTrafficInfo_descriptor,
                new java.lang.String[] { "Uid", "Spare", "Consume", });
        // Index 30 is the last top-level message bound here. A message declared after it in the
        // schema would get no static descriptor or accessor table from this method.
        Data.internal_static_com_dalvolin_husubao_pb_AppTrafficList_descriptor =
                Data.getDescriptor().getMessageTypes().get(30);
        Data.internal_static_com_dalvolin_husubao_pb_AppTrafficList_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                Data.internal_static_com_dalvolin_husubao_pb_AppTrafficList_descriptor,
                new java.lang.String[] { "TrafficList", });
        // Returning null tells the protobuf runtime that no extension registry is needed, so the
        // file descriptor is used as built rather than parsed again with extensions.
        return null;
    }
}
