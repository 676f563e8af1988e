/*
 * Holds the string keys under which values are stored in a container context, each kept in a
 * private static field, and builds two lists of those keys by reflection. Each field marked with
 * ContextField carries a description, a required flag and a PropertyType scope. getRequiredKeys
 * gathers the values of fields whose flag is true, and getOptionalKeys gathers those whose flag is
 * false. Fields without the annotation, such as the socket, HTTP, JMS and MQ keys near the end, go
 * into neither list. Each list is built by the first call that finds its cache null and is then
 * returned from a static array.
 */
package com.renronia.container.sclite;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.renronia.container.core.sclite.trans.PropertyType;

/**
 * All state is static. The implicit default constructor is what the reflective newInstance calls
 * in both key methods rely on to get an object to pass to Field.get.
 */
public class ContextKeys {
    /**
     * Filled by getOptionalKeys and returned as is; null means not built yet. It is a declared
     * field but has no ContextField annotation, so the reflective scan skips it.
     */
    private static String[] optionalKeysCache = null;
    /**
     * Required-key counterpart of optionalKeysCache, filled only by getRequiredKeys. Like that
     * field, it is unannotated and so never lands in either list itself.
     */
    private static String[] requiredKeysCache = null;

    /**
     * Optional keys start here. With required = false, the field's value, not its name, goes into
     * getOptionalKeys; this field contributes "mode". The scope attribute is stored on the
     * annotation, but neither method here reads it, and it reads no description either.
     */
    @ContextField(description = "Protocol Mode", required = false, scope = PropertyType.LOCALVAR)
    private static String protocolModeKey = "mode";
    @ContextField(description = "Connector to communicate between ESB and outside", required = false, scope = PropertyType.LOCALVAR)
    private static String connectorKey = "connector";
    @ContextField(description = "id of current service in process", required = false, scope = PropertyType.LOCALVAR)
    private static String currentIdKey = "currentid";
    @ContextField(description = "id of the service before the current one", required = false, scope = PropertyType.LOCALVAR)
    private static String beforeIdKey = "beforeid";
    @ContextField(description = "which step in flow process", required = false, scope = PropertyType.LOCALVAR)
    private static String currentStepKey = "currentStep";
    @ContextField(description = "exception encountered", required = false, scope = PropertyType.LOCALVAR)
    private static String exceptionKey = "exception";
    @ContextField(description = "service type in out container", required = false, scope = PropertyType.LOCALVAR)
    private static String serviceTypeKey = "servicetype";
    @ContextField(description = "serial for pseudo mode to recover context", required = false, scope = PropertyType.LOCALVAR)
    private static String pseudoSerialKey = "pserial";
    @ContextField(description = "flow control token id", required = false, scope = PropertyType.LOCALVAR)
    private static String flowTokenIdKey = "tokenID";
    @ContextField(description = "which step in flow process", required = false, scope = PropertyType.LOCALVAR)
    private static String flowStepKey = "flowStep";
    @ContextField(description = "orginal data object", required = false, scope = PropertyType.LOCALVAR)
    private static String originalDataKey = "originalData";
    @ContextField(description = "timeout for asynchronous reply", required = false, scope = PropertyType.LOCALVAR)
    private static String asynTimeoutKey = "asynTimeout";
    @ContextField(description = "If the sub service is a base service, only used for proxy", required = false, scope = PropertyType.LOCALVAR)
    private static String isSubBaseKey = "isSubBase";
    @ContextField(description = "the sdo passed by the fake proxy connector", required = false, scope = PropertyType.LOCALVAR)
    private static String proxySdoKey = "proxy_sdo";
    @ContextField(description = "to label direction of current ", required = false, scope = PropertyType.LOCALVAR)
    private static String isFromRouterKey = "isFromRouter";
    @ContextField(description = "(recoved) context in asynchronous mode is ruined or not", required = false, scope = PropertyType.LOCALVAR)
    private static String isContextRuinedKey = "isContextRuined";
    @ContextField(description = "timeout of context cached in mom-queue, units in ms", required = false, scope = PropertyType.LOCALVAR)
    private static String ctxTimeoutKey = "ctxTimeout";
    @ContextField(description = "time of first sending context to mom-queue, units in ms", required = false, scope = PropertyType.LOCALVAR)
    private static String ctxSendTimeKey = "ctxSendTime";
    /**
     * The field name and the stored key differ here. ctxGetKeyName yields "ctxGetKey" in the
     * optional list, because the lists hold field values rather than field names.
     */
    @ContextField(description = "Key to get context", required = false, scope = PropertyType.LOCALVAR)
    private static String ctxGetKeyName = "ctxGetKey";
    @ContextField(description = "Key to put context", required = false, scope = PropertyType.LOCALVAR)
    private static String ctxPutKeyName = "ctxPutKey";
    @ContextField(description = "the sdo passed by log safe filter", required = false, scope = PropertyType.LOCALVAR)
    private static String filteredSdoKey = "filtered_sdo";

    /**
     * Required keys start here; each value with required = true, such as "flowname", lands in
     * getRequiredKeys. Scopes vary inside this group (LOCALVAR, CONSTANT, PARAMVAR, RGLOBALVAR,
     * PGLOBALVAR), so whether a key is required does not depend on its scope.
     */
    @ContextField(description = "Flow's Name", required = true, scope = PropertyType.LOCALVAR)
    private static String flowNameKey = "flowname";
    @ContextField(description = "id to tell where the context comes", required = true, scope = PropertyType.LOCALVAR)
    private static String fromIdKey = "fromid";
    @ContextField(description = "id to tell where the context goes", required = true, scope = PropertyType.LOCALVAR)
    private static String toIdKey = "toid";
    /**
     * Required with CONSTANT scope. Scope only changes the annotation, so "uuid" still ends up in
     * the same required list as the LOCALVAR keys around it.
     */
    @ContextField(description = "uuid", required = true, scope = PropertyType.CONSTANT)
    private static String uuidKey = "uuid";
    @ContextField(description = "is a reply or not", required = true, scope = PropertyType.LOCALVAR)
    private static String isReplyKey = "isReply";
    @ContextField(description = "chain to recover contexts", required = true, scope = PropertyType.PARAMVAR)
    private static String recoverChainKey = "recoverChain";
    @ContextField(description = "error code", required = true, scope = PropertyType.RGLOBALVAR)
    private static String errorCodeKey = "code";
    @ContextField(description = "error business code", required = true, scope = PropertyType.RGLOBALVAR)
    private static String errorBusinessCodeKey = "businessCode";
    @ContextField(description = "message", required = true, scope = PropertyType.RGLOBALVAR)
    private static String messageKey = "message";
    @ContextField(description = "unique flow number", required = true, scope = PropertyType.PARAMVAR)
    private static String uniqueFlowNoKey = "UniqueFlowNo";
    @ContextField(description = "service flow number generated in sub-service flow", required = true, scope = PropertyType.LOCALVAR)
    private static String esbServiceFlowNoKey = "ESBServiceFlowNo";
    @ContextField(description = "flow number from consumer", required = true, scope = PropertyType.LOCALVAR)
    private static String preFlowNoKey = "preFlowNo";
    @ContextField(description = "flow number to provider", required = true, scope = PropertyType.LOCALVAR)
    private static String postFlowNoKey = "postFlowNo";
    @ContextField(description = "time stamp when the first step journal service starts", required = true, scope = PropertyType.LOCALVAR)
    private static String journalTimeStamp1Key = "JTimeStamp1";
    @ContextField(description = "time stamp when the second step journal service starts", required = true, scope = PropertyType.LOCALVAR)
    private static String journalTimeStamp2Key = "JTimeStamp2";
    @ContextField(description = "time stamp when the third step journal service starts", required = true, scope = PropertyType.LOCALVAR)
    private static String journalTimeStamp3Key = "JTimeStamp3";
    @ContextField(description = "time stamp when the fouth step journal service starts", required = true, scope = PropertyType.LOCALVAR)
    private static String journalTimeStamp4Key = "JTimeStamp4";
    @ContextField(description = "time stamp when invocation starts", required = true, scope = PropertyType.LOCALVAR)
    private static String containerTimeStampKey = "ContainerTimeStamp";
    @ContextField(description = "distinct_from from esb-core-router", required = true, scope = PropertyType.LOCALVAR)
    private static String distinctFromKey = "DISTINCT_FROM";
    @ContextField(description = "distinct_to from esb-core-router", required = true, scope = PropertyType.LOCALVAR)
    private static String distinctToKey = "DISTINCT_TO";
    @ContextField(description = "channelid during the whole invocation chaine, onced set never changed", required = true, scope = PropertyType.CONSTANT)
    private static String immuneChannelIdKey = "immuneChannelid";
    @ContextField(description = "serviceid during the whole invocation chaine, onced set never changed", required = true, scope = PropertyType.CONSTANT)
    private static String immuneServiceIdKey = "immuneServiceid";
    @ContextField(description = "serviceid for pack unpack during the whole invocation chaine, onced set never changed", required = true, scope = PropertyType.CONSTANT)
    private static String immuneConvertServiceIdKey = "immuneConvertServiceid";
    @ContextField(description = "size of the stack of the current context", required = true, scope = PropertyType.LOCALVAR)
    private static String stackSizeKey = "stackSize";
    @ContextField(description = "the destination where response goes", required = true, scope = PropertyType.LOCALVAR)
    private static String respDestinationKey = "respDestination";
    @ContextField(description = "embedded context", required = true, scope = PropertyType.LOCALVAR)
    private static String embeddedContextKey = "embedded";
    @ContextField(description = "the pointer of ProxyService's stack", required = true, scope = PropertyType.LOCALVAR)
    private static String proxyStackIndexKey = "Proxy_stackIndex";
    @ContextField(description = "service id of the current TO process in proxy engine", required = true, scope = PropertyType.LOCALVAR)
    private static String proxyToIdKey = "Proxy_toid";
    @ContextField(description = "if the proxyService is finished", required = true, scope = PropertyType.LOCALVAR)
    private static String proxyFinishKey = "Proxy_finish";
    @ContextField(description = "If it is a reenter to proxy", required = true, scope = PropertyType.LOCALVAR)
    private static String proxyReenterKey = "Proxy_Reenter";
    @ContextField(description = "if the current process is a multicast", required = true, scope = PropertyType.LOCALVAR)
    private static String proxyMultiCastKey = "Proxy_MultiCast";
    @ContextField(description = "if it is a merge process", required = true, scope = PropertyType.LOCALVAR)
    private static String proxyMergeKey = "Proxy_Merge";
    @ContextField(description = "main ids in proxy service", required = true, scope = PropertyType.LOCALVAR)
    private static String proxyMainIdKey = "Proxy_MainID";
    @ContextField(description = "if first multicast in proxy service", required = true, scope = PropertyType.LOCALVAR)
    private static String proxyFirstMcKey = "Proxy_First_MC";
    /**
     * Descriptions are only documentation. This one repeats the line above, yet the key
     * "Proxy_Loop_Break" and its PGLOBALVAR scope are distinct, and only the value reaches the
     * list.
     */
    @ContextField(description = "if first multicast in proxy service", required = true, scope = PropertyType.PGLOBALVAR)
    private static String proxyLoopBreakKey = "Proxy_Loop_Break";
    @ContextField(description = "index of which branch in multi-cast", required = true, scope = PropertyType.LOCALVAR)
    private static String proxyMcIndexKey = "Proxy_MC_index";
    @ContextField(description = "index of which branch in multi-cast", required = true, scope = PropertyType.LOCALVAR)
    private static String proxyParentIndexKey = "Proxy_Parent_index";
    @ContextField(description = "if is true finish proxyservice", required = true, scope = PropertyType.LOCALVAR)
    private static String proxyIsStopKey = "Proxy_IS_STOP";
    @ContextField(description = "send time when ConsumerClientService request core-router", required = true, scope = PropertyType.PARAMVAR)
    private static String ccsSendTimeKey = "CCS_SendTime";
    @ContextField(description = "location type where error occurs", required = true, scope = PropertyType.RGLOBALVAR)
    private static String errLocTypeKey = "Err_LocType";
    @ContextField(description = "service name where error occurs", required = true, scope = PropertyType.RGLOBALVAR)
    private static String errServiceKey = "Err_Service";
    @ContextField(description = "which step in flow where error occurs", required = true, scope = PropertyType.RGLOBALVAR)
    private static String errStepKey = "Err_Step";
    @ContextField(description = "root number to construct new flow number by sub service in proxy ", required = true, scope = PropertyType.PGLOBALVAR)
    private static String flowExParNumKey = "Flow_ExParNum";
    @ContextField(description = "a copy of FLOW_EXPARNUM, since FLOW_EXPARNUM may be changed", required = true, scope = PropertyType.LOCALVAR)
    private static String flowCurrParNumKey = "Flow_CurrParNum";
    @ContextField(description = "ESB journallog number in current flow", required = true, scope = PropertyType.LOCALVAR)
    private static String flowCurrNumKey = "Flow_CurrNum";
    @ContextField(description = "ESB journallog service number in current flow", required = true, scope = PropertyType.LOCALVAR)
    private static String flowCurrSrvNumKey = "Flow_CurrSrvNum";
    @ContextField(description = "a flag if the FLOW_EXPARNUM is set", required = true, scope = PropertyType.LOCALVAR)
    private static String flowSetExParNumKey = "Flow_SetExParNum";
    @ContextField(description = "protocol mode of incontainer", required = true, scope = PropertyType.CONSTANT)
    private static String inProtocolModeKey = "InProtocolMode";
    @ContextField(description = "protocol mode of outcontainer", required = true, scope = PropertyType.CONSTANT)
    private static String outProtocolModeKey = "OutProtocolMode";
    @ContextField(description = "loop information", required = true, scope = PropertyType.CONSTANT)
    private static String loopKey = "Loop";
    @ContextField(description = "logic channel, for pack and unpack", required = true, scope = PropertyType.CONSTANT)
    private static String logicChannelKey = "LogicChannel";
    @ContextField(description = "real channel, for control and statistics", required = true, scope = PropertyType.CONSTANT)
    private static String realChannelKey = "realChannel";
    @ContextField(description = "logic system, for pack and unpack", required = true, scope = PropertyType.CONSTANT)
    private static String logicSystemKey = "logicSystem";
    @ContextField(description = "real system, for statistics", required = true, scope = PropertyType.CONSTANT)
    private static String realSystemKey = "realSystem";
    @ContextField(description = "name of protocol", required = true, scope = PropertyType.LOCALVAR)
    private static String protocolNameKey = "protocolName";
    @ContextField(description = "protocol type, http, tcp, jms etc.", required = true, scope = PropertyType.LOCALVAR)
    private static String protocolTypeKey = "protocolType";
    @ContextField(description = "No return tag, if this tag is set as true, frame will return nothing", required = true, scope = PropertyType.LOCALVAR)
    private static String noReturnKey = "noReturn";
    @ContextField(description = "business trans date", required = true, scope = PropertyType.RGLOBALVAR)
    private static String flatDateKey = "flat_date";
    @ContextField(description = "real business code", required = true, scope = PropertyType.CONSTANT)
    private static String realBusinessCodeKey = "realBusinessCode";
    @ContextField(description = "do not need return message", required = true, scope = PropertyType.CONSTANT)
    private static String isNoReturnKey = "isNoReturn";
    @ContextField(description = "sotred error code", required = true, scope = PropertyType.RGLOBALVAR)
    private static String tempErrorCodeKey = "tempCode";
    @ContextField(description = "error happen before defaultBusinessService", required = true, scope = PropertyType.RGLOBALVAR)
    private static String errorBeforeDefaultServiceKey = "errorBeforeDefaultService";
    @ContextField(description = "over frame tag", required = true, scope = PropertyType.RGLOBALVAR)
    private static String overFrameKey = "overFrame";
    @ContextField(description = "record the timestamp when transaction first entering into in conatainer", required = true, scope = PropertyType.CONSTANT)
    private static String inTimestampKey = "in_timestamp";
    @ContextField(description = "channel time out", required = true, scope = PropertyType.CONSTANT)
    private static String channelTimeoutKey = "channel_timeout";

    /**
     * These are optional again after the required block. Grouping in the source has no effect,
     * since each field's own required flag picks its list, so "key" and "isAsynServer" go to
     * getOptionalKeys.
     */
    @ContextField(description = "key value of MOM context", required = false, scope = PropertyType.LOCALVAR)
    private static String momContextKey = "key";
    @ContextField(description = "is asyn server", required = false, scope = PropertyType.LOCALVAR)
    private static String isAsynServerKey = "isAsynServer";

    /**
     * Required CONSTANT keys. The stored texts such as "reqMsglenth" are what ends up in the list,
     * spelled exactly as written, so lookups elsewhere must use these same strings.
     */
    @ContextField(description = "request msg length", required = true, scope = PropertyType.CONSTANT)
    private static String reqMsgLengthKey = "reqMsglenth";
    @ContextField(description = "response msg length", required = true, scope = PropertyType.CONSTANT)
    private static String respMsgLengthKey = "respMsglenth";
    @ContextField(description = "WRITEBUSSUNESSLOG", required = true, scope = PropertyType.CONSTANT)
    private static String writeBusinessLogKey = "WriteBussunessLog";
    @ContextField(description = "SERVICEKIND", required = true, scope = PropertyType.CONSTANT)
    private static String serviceKindKey = "ServiceKind";
    @ContextField(description = "SUBSCRIBER", required = true, scope = PropertyType.CONSTANT)
    private static String subscriberKey = "subscriber";
    @ContextField(description = "STORE_FORWARD_TOPIC", required = true, scope = PropertyType.CONSTANT)
    private static String topicKey = "topic";
    @ContextField(description = "PUBLISHER", required = true, scope = PropertyType.CONSTANT)
    private static String publisherKey = "publisher";
    /**
     * These HTTP keys have CONSTANT scope but required = false, so they appear in the optional
     * list; for example, "HTTP_STATUS_CODE" comes from getOptionalKeys.
     */
    @ContextField(description = "http header", required = false, scope = PropertyType.CONSTANT)
    private static String httpHeadersKey = "HTTP_HEADERS";
    @ContextField(description = "http cookie", required = false, scope = PropertyType.CONSTANT)
    private static String httpCookiesKey = "HTTP_COOKIES";
    @ContextField(description = "http status code", required = false, scope = PropertyType.CONSTANT)
    private static String httpStatusCodeKey = "HTTP_STATUS_CODE";

    /**
     * Required and optional keys are mixed in this block. "serviceVersion" goes to the required
     * list, while the two package-mode keys below go to the optional one.
     */
    @ContextField(description = "service version", required = true, scope = PropertyType.CONSTANT)
    private static String serviceVersionKey = "serviceVersion";
    @ContextField(description = "client package mode", required = false, scope = PropertyType.CONSTANT)
    private static String clientPackageModeKey = "clientPackageMode";
    @ContextField(description = "provider package mode", required = false, scope = PropertyType.CONSTANT)
    private static String providerPackageModeKey = "providerPackageMode";
    @ContextField(description = "connector id", required = true, scope = PropertyType.CONSTANT)
    private static String connectorIdKey = "connectorId";
    /**
     * This shares its description with the fields around it, but the key "consumerId" differs from
     * "connectorId" and "conTerminalId", and all three go into the required list.
     */
    @ContextField(description = "connector id", required = true, scope = PropertyType.CONSTANT)
    private static String consumerIdKey = "consumerId";
    @ContextField(description = "connector id", required = true, scope = PropertyType.CONSTANT)
    private static String conTerminalIdKey = "conTerminalId";
    @ContextField(description = "through mode", required = true, scope = PropertyType.CONSTANT)
    private static String isThroughKey = "isThrough";
    @ContextField(description = "access type", required = true, scope = PropertyType.CONSTANT)
    private static String accessTypeKey = "accessType";
    @ContextField(description = "domain id", required = true, scope = PropertyType.RGLOBALVAR)
    private static String domainIdKey = "domainId";

    /**
     * "gnsExpression" is optional, while the two RGLOBALVAR keys after it, "savexPath" and "dcn",
     * are required.
     */
    @ContextField(description = "gns expression", required = false, scope = PropertyType.CONSTANT)
    private static String gnsExpressionKey = "gnsExpression";
    @ContextField(description = "save expression", required = true, scope = PropertyType.RGLOBALVAR)
    private static String savexPathKey = "savexPath";
    @ContextField(description = "dcn value", required = true, scope = PropertyType.RGLOBALVAR)
    private static String dcnKey = "dcn";

    // 以下key不带注解，不会被收集到key列表中
    private static String socketKey = "socket";
    private static String socketChannelKey = "socketChannel";
    private static String udpStructureKey = "Udp_Structure";
    private static String byteBufferKey = "byteBuffer";
    private static String httpRequestKey = "httpRequest";
    private static String httpResponseKey = "httpResponse";
    private static String httpLockKey = "httpLock";
    private static String httpUrlKey = "httpurl";
    private static String ejbLockKey = "ejbLock";
    private static String wsLockKey = "wsLock";
    private static String wsErrorKey = "wsError";
    private static String jmsSessionKey = "jmsSession";
    private static String jmsSenderKey = "jmsSender";
    private static String jmsReceiverKey = "jmsReceiver";
    private static String jmsReqMsgKey = "jmsReqMsg";
    private static String jmsRespMsgKey = "jmsRespMsg";
    private static String jmsMessageIdKey = "JMSMessageID";
    private static String jmsCorrelationIdKey = "JMSCorrelationID";
    private static String tooLongFlagKey = "_toolongflag";

    /**
     * This is set apart from the block above but is likewise unannotated, so "IBM_MQ_MESSAGEID"
     * appears in neither list.
     */
    private static String ibmMqMessageIdKey = "IBM_MQ_MESSAGEID";
    
    /**
     * Returns the values of every field whose ContextField has required = true. The lookup relies
     * on ContextField being retained at runtime, since getAnnotation reports only runtime-retained
     * annotations.
     */
    private static String[] getRequiredKeys() {
        // The list is built only while the cache is null. After that, the same array is returned
        // without reflecting again.
        if (requiredKeysCache == null) {
            // getDeclaredFields returns this class's fields in no guaranteed order, so the key
            // order in the array need not follow the source order. It also returns the two cache
            // arrays and the unannotated keys, which the annotation test filters out.
            Field[] fields = ContextKeys.class.getDeclaredFields();
            // getDeclaredFields does not return null, and this class declares fields, so this
            // branch runs. Otherwise the cache would stay null and null would be returned.
            if (fields != null && fields.length > 0) {
                List<String> tmp = new ArrayList<String>();
                ContextKeys instance;
                try {
                    // An instance is created for Field.get. For static fields the object argument
                    // is ignored, so every field reads the same value whatever instance is passed.
                    instance = ContextKeys.class.newInstance();
                    for (Field f : fields) {
                        Annotation anno = f.getAnnotation(ContextField.class);
                        // The cast is needed because anno is typed as Annotation and required() is
                        // declared on ContextField. Unannotated fields stop at the null check, and
                        // optional ones fail the flag test.
                        if (anno != null && ((ContextField) anno).required()) {
                            // Field.get on a private field works without setAccessible because the
                            // calling class is ContextKeys itself. String.valueOf would turn a
                            // null field into the text "null" rather than fail. Example: uuidKey
                            // adds "uuid" and stackSizeKey adds "stackSize".
                            tmp.add(String.valueOf(f.get(instance)));
                        }
                    }
                } catch (InstantiationException e) {
                    // On either caught exception the stack trace is printed and the loop stops.
                    // The keys gathered so far still become the cache below, and the list is not
                    // rebuilt on later calls.
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Sizing the array exactly lets toArray fill it in place, so the array stored in
                // the cache is the one filled and returned.
                requiredKeysCache = new String[tmp.size()];
                tmp.toArray(requiredKeysCache);
            }
        }

        // Callers receive the cached array itself, not a copy, so a change to an element is seen
        // by every later call.
        return requiredKeysCache;
    }

    /**
     * Mirrors getRequiredKeys with the test inverted, collecting values of ContextField fields
     * with required = false into optionalKeysCache. Because required is either true or false, the
     * two lists together cover each annotated field once and no field twice.
     */
    private static String[] getOptionalKeys() {

        // This is the same lazy build as the required list. The two caches fill independently, so
        // calling this method leaves requiredKeysCache untouched.
        if (optionalKeysCache == null) {
            Field[] fields = ContextKeys.class.getDeclaredFields();
            if (fields != null && fields.length > 0) {
                List<String> tmp = new ArrayList<String>();
                ContextKeys instance;
                try {
                    // An instance is made only to pass to Field.get, which ignores it for these
                    // static fields. The order of the resulting keys again follows
                    // getDeclaredFields, which guarantees no order.
                    instance = ContextKeys.class.newInstance();
                    for (Field f : fields) {
                        Annotation anno = f.getAnnotation(ContextField.class);
                        // The flag is negated here. For example, protocolModeKey gives "mode" and
                        // httpHeadersKey gives "HTTP_HEADERS", while socketKey has no annotation
                        // and is skipped.
                        if (anno != null && !((ContextField) anno).required()) {
                            // This reads the key text from the field, so a field named
                            // ctxPutKeyName contributes "ctxPutKey", matching how the required
                            // list is filled.
                            tmp.add(String.valueOf(f.get(instance)));
                        }
                    }
                } catch (InstantiationException e) {
                    // As in getRequiredKeys, a caught failure stops the scan, and whatever was
                    // gathered is still cached below.
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // An exact-size array lets toArray fill the cached array in place. It holds no
                // entries only if no annotated field is optional.
                optionalKeysCache = new String[tmp.size()];
                tmp.toArray(optionalKeysCache);
            }
        }

        // This returns the shared cached array, so its elements must not be changed by callers
        // that expect later calls to see the original keys.
        return optionalKeysCache;
    }
}
