/*
 * Defines the string keys used to store and look up values in an ESB context, and uses
 * ConstantsDesc on most of them to record a description, an isDelocalized flag and a PropertyType.
 * The transport keys at the end carry no annotation. The two static methods, allDelocalized and
 * allLocalized, scan the declared fields by reflection and keep the value of every annotated field
 * whose flag matches. Each method caches its array in a private static field on the first call,
 * and later calls return that cached array without scanning again.
 */
package com.renronia.container.sclite;

import com.renronia.container.core.sclite.trans.PropertyType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/*
 * description: the value between {} is Context-constants class's field value   
 * How to add a context constants in ESB?
 *     An ESB context constant is in the form of [key,value] pair. Therefore, When adding a constant, we must decide both key and value. 
 *     All the key are defined in com.renronia.container.sclite.ContextConstants as Java Static Final variable. 
 *    Define a key
 *       a. add a Java Static Final variable, see details begining with "{MODE}".
 *       b. annotate it with the ConstantsDesc (see {MODE}), fill all fields.
 *       c. append its description (an English sentence starting with capical letter and ending with a period/dot.)
 */
public class ContextConstants {
	
	/**
	 * Cache for allLocalized, null until its first call builds it. The field has no annotation, so
	 * neither reflection loop ever lists it.
	 */
	private static String[] allLocalized = null;
	
	/**
	 * Cache for allDelocalized, filled on its first call and then returned as it is. It is also
	 * unannotated, so it never lists itself.
	 */
	private static String[] allDelocalized = null;
	/*ESB component declare basic context constants*/ // {MODE} is a field value of ContextConstants
	@ConstantsDesc(description="Protocol Mode",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String MODE = "mode";
	/**
	 * Keys in this group are marked isDelocalized = false. allLocalized returns their string
	 * values, for example "connector" for this one, and allDelocalized leaves them out.
	 */
	@ConstantsDesc(description="Connector to communicate between ESB and outside",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String CONNECTOR="connector";
	@ConstantsDesc(description="id of current service in process",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String CURRENTID = "currentid";
	@ConstantsDesc(description="id of the service before the current one",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String BEFOREID = "beforeid";
	@ConstantsDesc(description="which step in flow process",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String CURRENTSTEP = "currentStep";
	@ConstantsDesc(description="exception encountered",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String EXCEPTION = "exception";
	@ConstantsDesc(description="service type in out container",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String SERVICETYPE="servicetype";
	@ConstantsDesc(description="serial for pseudo mode to recover context",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String PSERIAL="pserial";
	@ConstantsDesc(description="flow control token id",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String TOKENID = "tokenID";
	/**
	 * The listing methods return the value, not the field name. CURRENTSTEP yields "currentStep"
	 * and this one yields "flowStep", so they are two separate entries even though their
	 * descriptions match.
	 */
	@ConstantsDesc(description="which step in flow process",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String FLOWSTEP = "flowStep";
	@ConstantsDesc(description="orginal data object",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String ORIGINALDATA = "originalData";
	@ConstantsDesc(description="timeout for asynchronous reply",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String ASYNTIMEOUT = "asynTimeout";
	@ConstantsDesc(description="If the sub service is a base service, only used for proxy",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String ISSUBBASE = "isSubBase";
	@ConstantsDesc(description="the sdo passed by the fake proxy connector",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_SDO = "proxy_sdo";
	@ConstantsDesc(description="to label direction of current ",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String ISFROMROUTER = "isFromRouter";
	@ConstantsDesc(description="(recoved) context in asynchronous mode is ruined or not",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String ISCTXRUINED = "isContextRuined";
	/**
	 * CTXTIMEOUT and CTXSENDTIME are described in milliseconds. Both are local only, so neither
	 * appears in allDelocalized.
	 */
	@ConstantsDesc(description="timeout of context cached in mom-queue, units in ms",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String CTXTIMEOUT = "ctxTimeout";
	@ConstantsDesc(description="time of first sending context to mom-queue, units in ms",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String CTXSENDTIME = "ctxSendTime";
	@ConstantsDesc(description="Key to get context",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String CTXGETKEY = "ctxGetKey";
	@ConstantsDesc(description="Key to put context",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String CTXPUTKEY = "ctxPutKey";
	@ConstantsDesc(description="the sdo passed by log safe filter",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String FILTERED_SDO = "filtered_sdo";
	/*ESB component declare extend scml service context constants*/
	@ConstantsDesc(description="Flow's Name",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String FLOWNAME = "flowname";
	/**
	 * From FLOWNAME on, keys in this group are marked isDelocalized = true. Values such as
	 * "fromid" therefore appear in allDelocalized and not in allLocalized.
	 */
	@ConstantsDesc(description="id to tell where the context comes",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String FROMID = "fromid";
	@ConstantsDesc(description="id to tell where the context goes",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String TOID = "toid";
	/**
	 * PropertyType differs from key to key here: CONSTANT for this one, and PARAMVAR and
	 * RGLOBALVAR further down. Neither listing method reads type(), so changing it never moves a
	 * key between the two arrays.
	 */
	@ConstantsDesc(description="uuid",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String UUID = "uuid";
	@ConstantsDesc(description="is a reply or not",isDelocalized=true,type=PropertyType.LOCALVAR)
	public static final String ISREPLY="isReply";
	@ConstantsDesc(description="chain to recover contexts",isDelocalized = true,type = PropertyType.PARAMVAR)
	public static final String RECOVERCHAIN = "recoverChain";
	@ConstantsDesc(description="error code",isDelocalized = true,type = PropertyType.RGLOBALVAR)
	public static final String CODE = "code";
	@ConstantsDesc(description="error business code",isDelocalized = true,type = PropertyType.RGLOBALVAR)
	public static final String BUSINESSCODE = "businessCode";
	@ConstantsDesc(description="message",isDelocalized = true,type = PropertyType.RGLOBALVAR)
	public static final String MESSAGE = "message";
	/**
	 * The listings return the string value, so this key comes back as "UniqueFlowNo", capital U
	 * included, and not as the field name.
	 */
	@ConstantsDesc(description="unique flow number",isDelocalized = true,type = PropertyType.PARAMVAR)
	public static final String UNIQUEFLOWNO = "UniqueFlowNo";
	@ConstantsDesc(description="service flow number generated in sub-service flow", isDelocalized = true,type=PropertyType.LOCALVAR)
	public static final String SERVICEFLOWNO= "ESBServiceFlowNo";
	@ConstantsDesc(description="flow number from consumer",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String PREFLOWNO = "preFlowNo";
	@ConstantsDesc(description="flow number to provider",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String POSTFLOWNO = "postFlowNo";
	@ConstantsDesc(description="time stamp when the first step journal service starts",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String JTIMESTAMP1 = "JTimeStamp1";
	@ConstantsDesc(description="time stamp when the second step journal service starts",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String JTIMESTAMP2 = "JTimeStamp2";
	@ConstantsDesc(description="time stamp when the third step journal service starts",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String JTIMESTAMP3 = "JTimeStamp3";
	@ConstantsDesc(description="time stamp when the fouth step journal service starts",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String JTIMESTAMP4 = "JTimeStamp4";
	@ConstantsDesc(description="time stamp when invocation starts",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String TIMESTAMP = "ContainerTimeStamp";
	@ConstantsDesc(description="distinct_from from esb-core-router",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String DISTINCT_FROM = "DISTINCT_FROM";
	@ConstantsDesc(description="distinct_to from esb-core-router",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String DISTINCT_TO = "DISTINCT_TO";
	/**
	 * The three IMMUNE_ keys all have type CONSTANT and isDelocalized = true, so all three land in
	 * allDelocalized.
	 */
	@ConstantsDesc(description="channelid during the whole invocation chaine, onced set never changed",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String IMMUNE_CHANNELID = "immuneChannelid";
	@ConstantsDesc(description="serviceid during the whole invocation chaine, onced set never changed",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String IMMUNE_SERVICEID = "immuneServiceid";
	@ConstantsDesc(description="serviceid for pack unpack during the whole invocation chaine, onced set never changed",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String IMMUNE_SERVICEID_CONVERT = "immuneConvertServiceid";
	/*predefined delocalized variable*/
	@ConstantsDesc(description="size of the stack of the current context",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String STACK_SIZE = "stackSize";
	@ConstantsDesc(description="the destination where response goes",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String RESP_DESTINATION = "respDestination";
	@ConstantsDesc(description="embedded context",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String EMBEDDED = "embedded";
	/*Proxy ESB service engine used delocalized variable*/
	@ConstantsDesc(description="the pointer of ProxyService's stack",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_STACKINDEX = "Proxy_stackIndex";
	@ConstantsDesc(description="service id of the current TO process in proxy engine",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_TOID = "Proxy_toid";
	@ConstantsDesc(description="if the proxyService is finished",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_FINISH = "Proxy_finish";
	@ConstantsDesc(description="If it is a reenter to proxy",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_REENTER = "Proxy_Reenter";
	@ConstantsDesc(description="if the current process is a multicast",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_MULTICAST = "Proxy_MultiCast";
	@ConstantsDesc(description="if it is a merge process",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_MERGE = "Proxy_Merge";
	@ConstantsDesc(description="main ids in proxy service",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_MAINID = "Proxy_MainID";
	@ConstantsDesc(description="if first multicast in proxy service",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_FIRST_MC = "Proxy_First_MC";
	/**
	 * This key is typed PGLOBALVAR, unlike the LOCALVAR keys around it. The type does not affect
	 * which listing includes it.
	 */
	@ConstantsDesc(description="if first multicast in proxy service",isDelocalized = true,type = PropertyType.PGLOBALVAR)
	public static final String PROXYSERVICE_LOOP_BREAK = "Proxy_Loop_Break";
	@ConstantsDesc(description="index of which branch in multi-cast",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String  PROXYSERVICE_MC_INDEX = "Proxy_MC_index";
	@ConstantsDesc(description="index of which branch in multi-cast",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_PARENT_STACKINDEX = "Proxy_Parent_index";
	@ConstantsDesc(description="if is true finish proxyservice",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String PROXYSERVICE_IS_STOP = "Proxy_IS_STOP";
	@ConstantsDesc(description="send time when ConsumerClientService request core-router",isDelocalized = true,type = PropertyType.PARAMVAR)
	public static final String CCS_SENDTIME = "CCS_SendTime";
	@ConstantsDesc(description="location type where error occurs",isDelocalized = true,type = PropertyType.RGLOBALVAR)
	public static final String ERROR_LOCTYPE = "Err_LocType";
	@ConstantsDesc(description="service name where error occurs",isDelocalized = true,type = PropertyType.RGLOBALVAR)
	public static final String ERROR_SERVICE = "Err_Service";
	@ConstantsDesc(description="which step in flow where error occurs",isDelocalized = true,type = PropertyType.RGLOBALVAR)
	public static final String ERROR_STEP = "Err_Step";
	@ConstantsDesc(description="root number to construct new flow number by sub service in proxy ",isDelocalized = true,type = PropertyType.PGLOBALVAR)
	public static final String FLOW_EXPARNUM = "Flow_ExParNum";
	/**
	 * This key is delocalized along with FLOW_EXPARNUM, so allDelocalized lists both the root
	 * number and this copy.
	 */
	@ConstantsDesc(description="a copy of FLOW_EXPARNUM, since FLOW_EXPARNUM may be changed", isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String FLOW_CURRPARNUM = "Flow_CurrParNum";
	@ConstantsDesc(description="ESB journallog number in current flow",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String FLOW_CURRNUM = "Flow_CurrNum";
	@ConstantsDesc(description="ESB journallog service number in current flow",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String FLOW_CURRSRVNUM = "Flow_CurrSrvNum";
	@ConstantsDesc(description="a flag if the FLOW_EXPARNUM is set",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String FLOW_SETEXPARNUM = "Flow_SetExParNum";
	@ConstantsDesc(description="protocol mode of incontainer",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String IN_PMODE = "InProtocolMode";
	@ConstantsDesc(description="protocol mode of outcontainer",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String OUT_PMODE = "OutProtocolMode";
	@ConstantsDesc(description="loop information",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String LOOP = "Loop";
	@ConstantsDesc(description="logic channel, for pack and unpack",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String LOGIC_CHANNEL = "LogicChannel";
	@ConstantsDesc(description="real channel, for control and statistics",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String REAL_CHANNEL = "realChannel";
	@ConstantsDesc(description="logic system, for pack and unpack",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String LOGIC_SYSTEM = "logicSystem";
	@ConstantsDesc(description="real system, for statistics",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String REAL_SYSTEM = "realSystem";

	@ConstantsDesc(description="name of protocol",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String PROTOCOL_NAME = "protocolName";
	
	@ConstantsDesc(description="protocol type, http, tcp, jms etc.",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String PROTOCOL_type = "protocolType";
	
	/**
	 * NORETURN ("noReturn") and ISNORETURN ("isNoReturn") are separate keys with different types,
	 * LOCALVAR and CONSTANT. Both are delocalized, so both are listed by allDelocalized.
	 */
	@ConstantsDesc(description="No return tag, if this tag is set as true, frame will return nothing",isDelocalized = true,type = PropertyType.LOCALVAR)
	public static final String NORETURN = "noReturn";
	
	@ConstantsDesc(description="business trans date",isDelocalized = true,type = PropertyType.RGLOBALVAR)
	public static final String FLAT_DATE = "flat_date";
	
	@ConstantsDesc(description="real business code",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String REALBUSINESSCODE = "realBusinessCode";
	
	@ConstantsDesc(description="do not need return message",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String ISNORETURN = "isNoReturn";
	
	@ConstantsDesc(description="sotred error code",isDelocalized = true,type = PropertyType.RGLOBALVAR)
	public static final String TEMPCODE = "tempCode";
	
	@ConstantsDesc(description="error happen before defaultBusinessService",isDelocalized = true,type = PropertyType.RGLOBALVAR)
	public static final String ERRORBEFOREBUSINESSSERVICE = "errorBeforeDefaultService";
	
	@ConstantsDesc(description="over frame tag",isDelocalized = true,type = PropertyType.RGLOBALVAR)
	public static final String OVERFRAME = "overFrame";

	@ConstantsDesc(description="record the timestamp when transaction first entering into in conatainer",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String IN_TIMESTAMP = "in_timestamp";
	@ConstantsDesc(description="channel time out",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String CHANNEL_TIMEOUT = "channel_timeout";

	/**
	 * KEY and ISASYNSERVER are marked isDelocalized = false, so they go into allLocalized even
	 * though they come after delocalized keys. Where a key sits in the source has no bearing on
	 * which array receives it.
	 */
	@ConstantsDesc(description="key value of MOM context",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String KEY = "key";
	@ConstantsDesc(description="is asyn server",isDelocalized = false,type = PropertyType.LOCALVAR)
	public static final String ISASYNSERVER = "isAsynServer";
	
	@ConstantsDesc(description="request msg length",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String REQMSGLENTH = "reqMsglenth";
	@ConstantsDesc(description="response msg length",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String RESPMSGLENTH = "respMsglenth";
	
	@ConstantsDesc(description="WRITEBUSSUNESSLOG",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String WRITEBUSSUNESSLOG ="WriteBussunessLog";
	@ConstantsDesc(description="SERVICEKIND",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String SERVICEKIND ="ServiceKind";
	
	//FOR STORE AND FORWARD
	@ConstantsDesc(description="SUBSCRIBER",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String SUBSCRIBER ="subscriber";
	
	@ConstantsDesc(description="STORE_FORWARD_TOPIC",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String STORE_FORWARD_TOPIC ="topic";
	
	@ConstantsDesc(description="PUBLISHER",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String PUBLISHER ="publisher";
	
	/**
	 * The HTTP_ keys are typed CONSTANT but are not delocalized, so allLocalized lists them. The
	 * type and the flag are independent of each other.
	 */
	@ConstantsDesc(description="http header",isDelocalized = false,type = PropertyType.CONSTANT)
	public static final String HTTP_HEADERS = "HTTP_HEADERS";
	
	@ConstantsDesc(description="http cookie",isDelocalized = false,type = PropertyType.CONSTANT)
	public static final String HTTP_COOKIES = "HTTP_COOKIES";	
	
	@ConstantsDesc(description="http status code",isDelocalized = false,type = PropertyType.CONSTANT)
	public static final String HTTP_STATUS_CODE = "HTTP_STATUS_CODE";
	
	@ConstantsDesc(description="service version",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String SERVICE_VERSION = "serviceVersion";
	
	//从报文协议提取或发送报文到报文协议
	@ConstantsDesc(description="client package mode",isDelocalized = false,type = PropertyType.CONSTANT)
	public static final String CLIENT_PACKAGE_MODE="clientPackageMode";
	
	/**
	 * Like CLIENT_PACKAGE_MODE above, this key is not delocalized and is listed by allLocalized.
	 */
	@ConstantsDesc(description="provider package mode",isDelocalized = false,type = PropertyType.CONSTANT)
	public static final String PROVIDER_PACKAGE_MODE="providerPackageMode";
	
	/**
	 * CONNECTOR_ID, CONSUMER_ID and CONS_TERMINAL_ID share the same description text but have
	 * distinct values, so each appears once in allDelocalized.
	 */
	@ConstantsDesc(description="connector id",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String CONNECTOR_ID="connectorId";
	@ConstantsDesc(description="connector id",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String CONSUMER_ID="consumerId";
	@ConstantsDesc(description="connector id",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String CONS_TERMINAL_ID="conTerminalId";
	
	@ConstantsDesc(description="through mode",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String IS_THROUGH="isThrough";
	
	@ConstantsDesc(description="access type",isDelocalized = true,type = PropertyType.CONSTANT)
	public static final String ACCESS_TYPE="accessType";

	@ConstantsDesc(description="domain id",isDelocalized = true,type = PropertyType.RGLOBALVAR)
	public static final String DOMAIN_ID = "domainId";
	
	/**
	 * GNS_EXPRESSION sits among delocalized keys but is itself not delocalized, so it goes to
	 * allLocalized.
	 */
	@ConstantsDesc(description="gns expression",isDelocalized = false,type = PropertyType.CONSTANT)
	public static final String GNS_EXPRESSION = "gnsExpression";

	@ConstantsDesc(description="save expression",isDelocalized = true,type = PropertyType.RGLOBALVAR)
	public static final String SAVE_XPATH = "savexPath";

	@ConstantsDesc(description="dcn value",isDelocalized = true,type = PropertyType.RGLOBALVAR)
	public static final String DCN = "dcn";

	/*ESB component declare transport context constants*/
	public static final String SOCKET = "socket";
	/**
	 * No key from SOCKET to IBMQ_MSGID has a ConstantsDesc, so neither allLocalized nor
	 * allDelocalized returns any of them. A key here appears in a listing only once it is given
	 * the annotation.
	 */
	public static final String SOCKETCHANNEL = "socketChannel";
	public static final String UDPSTRUCTURE = "Udp_Structure";
	public static final String BYTEBUFFER = "byteBuffer";
	public static final String HTTPREQ = "httpRequest";
	public static final String HTTPRESP = "httpResponse";
	public static final String HTTPLOCK = "httpLock";
	public static final String HTTPURL = "httpurl";
	public static final String EJBLOCK = "ejbLock";
	public static final String WSLOCK = "wsLock";
	public static final String WSERROR = "wsError";
	public static final String JMSSESSION = "jmsSession";
	public static final String JMSSENDER = "jmsSender";
	public static final String JMSRECEIVER = "jmsReceiver";
	public static final String JMSREQMSG = "jmsReqMsg";
	public static final String JMSRESPMSG= "jmsRespMsg";
	
	/**
	 * These two values are the standard JMS header names for the message id and the correlation
	 * id.
	 */
	public static final String JMSMSGID = "JMSMessageID";
	public static final String JMSCORRID = "JMSCorrelationID";
	
	public static final String TOOLONGFLAG = "_toolongflag";

	public static final String IBMQ_MSGID = "IBM_MQ_MESSAGEID";

	/**
	 * Returns the values of all fields annotated with isDelocalized = true, for example "flowname"
	 * and "uuid" but not "mode" or "socket". The array is built once and shared, and every call
	 * returns the same instance. A caller that writes into it changes what all later callers
	 * receive.
	 */
	public static final String [] allDelocalized(){
		// The null check means the reflection runs only on the first call; after that the cached
		// array is returned directly.
		if(allDelocalized == null){
			// getDeclaredFields includes private fields such as the two caches. The order of the
			// array it returns is not specified, so the keys may not come back in source order.
			Field[] fields = ContextConstants.class.getDeclaredFields();
			// getDeclaredFields returns an empty array rather than null when a class has no
			// fields. If this branch were skipped, the cache would stay null and null would be
			// returned.
			if(fields != null && fields.length > 0){
				List<String> list = new ArrayList<String>();
				Annotation anno = null;
				try {
					// An instance is created through the implicit public no-argument constructor
					// only so it can be passed to Field.get. Every annotated field is static, so
					// get ignores this argument.
					ContextConstants instance = ContextConstants.class.newInstance();
					for (Field f : fields) {
						// ConstantsDesc has RUNTIME retention, which is what lets getAnnotation
						// find it here. Fields without the annotation give null and are skipped.
						anno = f.getAnnotation(ConstantsDesc.class);
						if(anno != null && ((ConstantsDesc)anno).isDelocalized()){
							// All annotated fields are String constants, so String.valueOf adds
							// each key unchanged, for example "fromid" for FROMID.
							list.add(String.valueOf(f.get(instance)));
						}
					}
				} catch (InstantiationException e) {
					// On a reflection failure the stack trace is printed and nothing is rethrown,
					// so execution goes on to the assignment below.
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				// The cache is set after the try, so any entries collected before an exception are
				// stored and returned from then on. The cache is never rebuilt once set.
				allDelocalized = list.toArray(new String[list.size()]);
			}
		}
		// Returns the cached array, which is null only if no fields were found.
		return allDelocalized;
	}
	
	/**
	 * Works like allDelocalized with the flag test inverted: it returns the values of annotated
	 * fields whose isDelocalized is false, such as "mode", "key" and "HTTP_HEADERS". The result is
	 * cached in allLocalized on the first call. Unannotated keys are excluded from both arrays, so
	 * together the two arrays cover only the annotated keys.
	 */
	public static final String [] allLocalized(){
		if(allLocalized == null){
			Field[] fields = ContextConstants.class.getDeclaredFields();
			if(fields != null && fields.length > 0){
				List<String> list = new ArrayList<String>();
				Annotation anno = null;
				try {
					// The same throwaway instance as in allDelocalized; the static fields read
					// below do not depend on it.
					ContextConstants instance = ContextConstants.class.newInstance();
					for (Field f : fields) {
						anno = f.getAnnotation(ConstantsDesc.class);
						// The negated test is the only difference from allDelocalized. It puts
						// each annotated field in exactly one of the two arrays, never in both.
						if(anno != null && !((ConstantsDesc)anno).isDelocalized()){
							list.add(String.valueOf(f.get(instance)));
						}
					}
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				// As in allDelocalized, any partial result left by an exception is cached and
				// never recomputed.
				allLocalized = list.toArray(new String[list.size()]);
			}
		}
		// The same shared array is returned on every call, so a change made by one caller is seen
		// by all later callers.
		return allLocalized;
	}
	
	
}
