package com.dalronia.openpass.interfacelib.internal.fido.model;

/**
 * All members are static final, so callers use them directly and never create an instance. The
 * String, int and short fields are compile-time constants that callers compile into their own
 * code, so changing one here also needs those callers rebuilt.
 */
@SuppressWarnings({"UtilityClass", "ConstantValue", "HardcodedFileSeparator"})
public class FidoMessageKeys {
    // Keys are case-sensitive and must match the peer exactly. Some differ only in case, such as
    // "authenticatorIndex" at 35 and "authenticatorindex" at 44.
    public static final String versionKey               = "version";
    public static final String sourceKey                = "source";
    public static final String targetKey                = "target";
    // Holds the same string as activeCodeAltKey, so either name produces the same key.
    public static final String activeCodeKey              = "activecode";
    public static final String appIdKey                 = "appID";
    public static final String keyIdKey                 = "keyID";
    public static final String userIdKey                = "userid";
    public static final String usernameKey              = "username";
    public static final String sessionIdKey             = "sessionid";
    public static final String mobileTypeKey            = "mobiletype";
    public static final String pushIdKey                = "pushid";
    public static final String errorCodeKey             = "errorcode";
    public static final String errorMessageKey          = "errormessage";
    public static final String rpWebSessionKey          = "rpwebsession";
    public static final String agentUrlKey              = "agenturl";
    public static final String operationKey             = "operation";
    public static final String regRequestMsgKey         = "regrequestmsg";
    public static final String regResponseMsgKey        = "regresponsemsg";
    public static final String authRequestMsgKey        = "authrequestmsg";
    public static final String authResponseMsgKey       = "authresponsemsg";
    public static final String deregRequestKey          = "deregrequest";
    public static final String requestTypeKey           = "requestType";
    public static final String responseDataKey          = "responseData";
    public static final String statusCodeKey            = "statusCode";
    // These values go under operationKey and are capitalised, unlike the lowercase operation
    // values further down.
    public static final String getInfoOperation         = "GetInfo";
    public static final String registerOperation        = "Register";
    public static final String authenticateOperation    = "Authenticate";
    public static final String deregisterOperation      = "Deregister";
    public static final String getRegistrationsOperation = "GetRegistrations";
    public static final String authenticatorIndexKey    = "authenticatorIndex";
    public static final String asmVersionKey            = "asmVersion";
    public static final String authenticatorsKey        = "Authenticators";
    public static final String majorKey                 = "major";
    public static final String minorKey                 = "minor";
    public static final String aaidKey                  = "aaid";
    public static final String userVerificationKey      = "userVerification";
    public static final String attachmentHintKey        = "attachmentHint";
    public static final String authenticationAlgorithmKey = "authenticationAlgorithm";
    public static final String authenticatorIndexAltKey = "authenticatorindex";
    public static final String tcDisplayKey             = "tcDisplay";
    public static final String hasSettingsKey           = "hasSettings";
    public static final String matcherProtectionKey     = "matcherProtection";
    public static final String titleKey                 = "title";
    public static final String keyProtectionKey         = "keyProtection";
    public static final String isUserEnrolledKey        = "isUserEnrolled";
    public static final String isSecondFactorOnlyKey    = "isSecondFactorOnly";
    public static final String isRoamingAuthenticatorKey = "isRoamingAuthenticator";
    public static final String iconKey                  = "icon";
    public static final String supportedExtensionIdsKey = "supportedExtensionIDs";
    public static final String descriptionKey           = "description";
    public static final String tcDisplayContentTypesKey = "tcDisplayContentTypes";
    public static final String attestationTypesKey      = "attestationTypes";
    public static final String assertionSchemeKey       = "assertionScheme";
    public static final String finalChallengeKey        = "finalChallenge";
    public static final String attestationTypeKey       = "attestationType";
    public static final String argsKey                  = "args";
    public static final int typeOne                     = 1;
    public static final int typeTwo                     = 2;
    public static final int typeThree                   = 3;
    public static final String protocolVersionValue     = "1.0";
    // Each boxed value is a single bit, so they can be OR-ed into a mask; for example 1|4|16 gives
    // 21. Because they are Integer rather than int, they are not constant expressions and cannot
    // be used as switch case labels.
    public static final Integer boxedOne                = 1;
    public static final Integer boxedTwo                = 2;
    public static final Integer boxedFour               = 4;
    public static final Integer boxedEight              = 8;
    public static final Integer boxedSixteen            = 16;
    public static final Integer boxedThirtyTwo          = 32;
    public static final Integer boxedSixtyFour          = 64;
    // Lowercase operation values, separate from the capitalised names above; the two sets are not
    // interchangeable.
    public static final String regOperationValue        = "reg";
    public static final String authOperationValue       = "auth";
    public static final String deregOperationValue      = "dereg";
    public static final String activeCodeAltKey         = "activecode";
    public static final String dsignOperationValue      = "dsign";
    // shortOne and shortOneAlt are both 1.
    public static final short shortOne                  = 1;
    public static final short shortZero                 = 0;
    public static final short shortOneAlt               = 1;
}
