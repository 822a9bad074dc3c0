package com.dalronia.openpass.interfacelib;

import android.content.Context;

import com.dalronia.openpass.interfacelib.internal.OpenPassClient;

/**
 * SKFidoManager
 * FIDO 서버 등록(Registration), 인증(Authentication), 트랜잭션 확인(Signing),
 * 등록해지(Deregistration) 기능
 */
public class SKFidoManager {

    /* launch mode */
    public static final int LAUNCH_MODE_REAL = 1;
    /**
     * Same values as SKCertManager.LAUNCH_MODE_*.
     */
    public static final int LAUNCH_MODE_TEST = 2;
    /**
     * Process-wide static state that stays null until setUrl or setAppID is called. The fields are
     * neither volatile nor synchronized, so another thread is not guaranteed to see a write
     * without external synchronization.
     */
    private static String url;
    private static String appId;

    /**
     * OpenPass Client config 처리, Service Bind
     *
     * @param context     application context
     * @param companyId   고객사 명 kisa.sign.master 인증서로 구입한 서명모듈 사용 시 반드시 인증서 발급 형식인 “고객사명(서명모듈용-CA명)” 형태로 입력
     * @param launchMode  real(1), test(2)
     * @param messageCallback SKCallback.MessageCallback
     * @return try to service bind - success: RESULT_CODE_OK(0), fail: RESULT_CODE_FAIL(-1)
     */
    public static int initOpenPass(final Context context, final String companyId, int launchMode, SKCallback.MessageCallback messageCallback) {
        // Same OpenPassClient.initialize as SKCertManager.initMyPass. The bound state is then
        // queried per AuthType, and this class checks FIDO.
        return OpenPassClient.getInstance().initialize(context, companyId, launchMode, messageCallback);
    }

    public static boolean isInitialized() {
        // Checks only the FIDO binding, not the CERT one.
        return OpenPassClient.getInstance().isServiceBound(OpenPassClient.AuthType.FIDO);
    }

    public static void clear() {
        // Releases only FIDO; SKCertManager.clear is separate.
        OpenPassClient.getInstance().release(OpenPassClient.AuthType.FIDO);
    }

    /**
     * 버전 정보 요청
     * @param context application context
     * @param messageCallback SKCallback.MessageCallback
     *
     */
    public static void getOpenPassVersion(final Context context, SKCallback.MessageCallback messageCallback) {
        OpenPassClient.getInstance().requestSetupInfo(context, messageCallback);
    }

    /**
     * @param context application context
     * @param companyId 고객사 명
     * @param launchMode real(1), test(2)
     * @return try to service bind - success: RESULT_CODE_OK(0), fail: RESULT_CODE_FAIL(-1)
     */
    public static int restoreInstanceState(final Context context, final String companyId, final int launchMode) {
        return OpenPassClient.getInstance().restoreSession(context, companyId, launchMode);
    }

    /**
     * openpass 미설치시 설치 가능한 마켓 페이지로 이동
     */
    public static void installOpenPass() {
        OpenPassClient.getInstance().openMarket();
    }

    /**
     * 오픈패스 페이지 호출
     * @param requestCode REQUEST_CODE_INIT(서비스 바인딩, initOpenPass 사용 권장), REQUEST_CODE_SET_UI_RESOURCE_FILE, REQUEST_CODE_GET_OPENPASS_VERSION(오픈패스 버전정보 요청)
     * @param messageCallback SKCallback.MessageCallback 반환
     *  RESULT_CODE_OK(성공), RESULT_CODE_FAIL(실패)
     */
    public static void callMyPassPage(int requestCode, SKCallback.MessageCallback messageCallback) {
        // Always sends RESULT_CODE_OK with null data. SKCertManager.callMyPassPage documents
        // REQUEST_CODE_INIT and REQUEST_CODE_SET_UI_RESOURCE_FILE as requiring data, so only
        // requests that need no data fit this overload.
        OpenPassClient.getInstance().callMyPassPage(requestCode, SKConstant.RESULT_CODE_OK, null, messageCallback);
    }

    /**
     * set FIDO URL
     * @param url FIDO 규격 서버 URL
     */
    public static void setUrl(String url) {
        SKFidoManager.url = url;
    }

    /**
     * get FIDO URL
     * @return url
     */
    public static String getUrl() {
        return SKFidoManager.url;
    }

    /**
     * set APP ID
     * 
     * @param appId Application id
     */
    public static void setAppID(String appId) {
        SKFidoManager.appId = appId;
    }

    /**
     * get APP ID
     * 
     * @return application id
     */
    public static String getAppID() {
        return SKFidoManager.appId;
    }

    /**
     *
     * @param context fidoViewActivity
     * @param username AAID에 사용자의 id값(전달받지 않는 경우 서비스(AAID)의 masterKey값으로 등록, 문서에서는 userName = 사용자id 또는 사용자 email 주소 (하나만 사용 가능))
     * @param messageCallback SKCallback.MessageCallback 반환
     *      RESULT_CODE_OK(성공, resultMessage로 등록된 AAID 전달),
     *      RESULT_CODE_FAIL(실패, 에러메시지 전달),resultMessage={"errorMessage":"에러 메시지"}
     */
    public static void register(Context context, String username, SKCallback.MessageCallback messageCallback) {
        // The four FIDO calls each forward context and username unchanged. Per their docs, a
        // missing username falls back to the service masterKey.
        OpenPassClient.getInstance().fidoRegister(context, username, messageCallback);
    }

    /**
     * authenticate
     * @param context fidoViewActivity
     * @param useTrustZone useTrustzone 사용 여부
     * @param username AAID에 등록된 사용자의 id값(전달받지 않는 경우 서비스(AAID)의 masterKey값으로 인증)
     * @param messageCallback SKCallback.MessageCallback 반환
     *      RESULT_CODE_OK(성공, resultMessage로 등록된 AAID 전달),
     *      RESULT_CODE_FAIL(실패, 에러메시지 전달), resultMessage={"errorMessage":"에러 메시지"}
     */
    public static void authenticate(Context context, String username, boolean useTrustZone, SKCallback.MessageCallback messageCallback) {
        OpenPassClient.getInstance().fidoAuthenticate(context, username, useTrustZone, messageCallback);
    }

    /**
     * Transaction Confirm
     * @param context fidoViewActivity
     * @param username AAID에 등록된 사용자의 id값(전달받지 않는 경우 서비스(AAID)의 masterKey값으로 서명)
     * @param privateData 트랜잭션 정보
     * @param messageCallback SKCallback.MessageCallback 반환
     *      RESULT_CODE_OK(성공, resultMessage로 등록된 AAID 전달),
     *      RESULT_CODE_FAIL(실패, 에러메시지 전달), resultMessage={"errorMessage":"에러 메시지"}
     */
    public static void transactionConfirm(Context context, String username, String privateData, SKCallback.MessageCallback messageCallback) {
        OpenPassClient.getInstance().fidoTransactionConfirm(context, username, privateData, messageCallback);
    }

    /**
     * deregistration
     * authenticate 이전 AAID 등록해지
     * @param context fidoViewActivitiy
     * @param username AAID에 등록된 사용자의 id값(전달받지 않는 경우 서비스(AAID)의 masterKey값으로 등록해지)
     * @param messageCallback SKCallback.MessageCallback 반환
     *      RESULT_CODE_OK(성공,resultMessage로 등록해지된 AAID 전달),
     *      RESULT_CODE_FAIL(실패, 에러메시지 전달), resultMessage={"errorMessage":"에러 메시지"}
     */
    public static void deregister(Context context, String username, SKCallback.MessageCallback messageCallback){
        OpenPassClient.getInstance().fidoDeregister(context, username, messageCallback);
    }

    /**
     * set fidoViewActivity
     * context class 전달
     * @param clazz FidoViewActivity class
     */
    public static void setFidoViewActivity(Class clazz) {
        // This overload takes a Class and the next takes a Context. A bare null argument matches
        // both and does not compile.
        OpenPassClient.getInstance().setFidoViewActivity(clazz);
    }

    /**
     * set fidoViewActivity
     * context class 전달
     */
    public static void setFidoViewActivity(Context context) {
        // Forwards a Context instance, whereas the overload above forwards only a class.
        OpenPassClient.getInstance().fidoAttachContext(context);
    }

    /**
     * fido 설치 시 저장 된 publicKey return
     * setFidoViewActivity
     * @return String publicKey
     */
    public static String getCompactSignPubKey() {
        // Synchronous: returns the stored public key directly.
        return OpenPassClient.getInstance().getCompactSignPubKey();
    }

    /**
     * 개별 UI 적용으로 설치되었으나 glide 처리가 되었는지 UI 리소스 파일 설치 상태에 대한 uiResourceVersion 비교 기능 필요시 사용 (개별 UI 적용 GIF)
     * @param requestCode REQUEST_CODE_GET_UI_RESOURCE_VERSION(UI리소스 버전 정보 요청), REQUEST_CODE_SET_UI_RESOURCE_FILE(UI 리소스 파일 설치)
     * @param messageCallback
     * requestCode가 REQUEST_CODE_GET_UI_RESOURCE_VERSION인 경우(ZIP 파일 설치 후 고객사가 관리하는 UI 리소스 파일 해시값과 MyPass에 설치된 UI 리소스 파일 해시값 비교를 통해 glide 처리 진행되었는지 여부 확인)
     * 성공: resultCode: RESULT_CODE_OK(성공), resultMessage: JSON 형태의 버전정보{uiResourceVersion : ZIP 파일 해시 값} 실패: resultCode: RESULT_CODE_FAIL(실패), resultMessage: 오류메시지
     * requestCode가 REQUEST_CODE_SET_UI_RESOURCE_FILE인 경우(ZIP 파일 설치 기능만 포함)
     * 성공: resultCode: RESULT_CODE_OK(성공), resultMessage: 파일명(-) 설치 완료 실패: resultCode: RESULT_CODE_FAIL(실패), resultMessage: 오류메시지
     */
    public static void setUIResourceFile(int requestCode, SKCallback.MessageCallback messageCallback) {
        OpenPassClient.getInstance().requestUiVersion(requestCode, messageCallback);
    }

    /**
     * 개별 UI 적용으로 고객사 개별 UI zip파일 설치
     * @param zipFilePath UI 리소스 파일의 zip 경로
     * @param requestCode REQUEST_CODE_GET_UI_RESOURCE_VERSION(UI리소스 버전 정보 요청), REQUEST_CODE_SET_UI_RESOURCE_FILE(UI 리소스 파일 설치)
     * @param messageCallback
     * requestCode가 REQUEST_CODE_GET_UI_RESOURCE_VERSION인 경우
     * 성공 : resultCode: RESULT_CODE_OK(성공), resultMessage: JSON 형태의 버전정보
     * requestCode가 REQUEST_CODE_SET_UI_RESOURCE_FILE인 경우
     * 1.성공: resultCode: RESULT_CODE_OK(성공), resultMessage: 파일명(-) 설치 완료 2. 실패: resultCode: RESULT_CODE_FAIL(실패), resultMessage: 오류메시지
     */
    public static void setUIResourceFile(String zipFilePath, final int requestCode, SKCallback.MessageCallback messageCallback) {
        OpenPassClient.getInstance().loadUiZip(zipFilePath, requestCode, messageCallback);
    }

    /**
     * 고객사에서 별도 UI로 에러팝업 호출 시 에러전달을 위한 함수
     * @param resultCode
     * 오픈패스 미설치시(RESULT_CODE_ERROR_NOT_INSTALL) 오픈패스 설치를 위한 팝업 UI 호출하고,
     * 업데이트 필요 시(RESULT_CODE_ERROR_NEED_UPDATE) 앱을 최신버전으로 업데이트 할 수 있도록 팝업 UI 호출,
     * 기능 미설정시(RESULT_CODE_ERROR_APP_DISABLED) 인증서 기능을 다시 활성화할 수 있는 설정 화면 이동을 위한 팝업 UI 호출
     */
    public static void showErrorPopup(int resultCode) {
        // Same three-way mapping as SKCertManager.showErrorPopup. Other codes do nothing, so keep
        // the two switches in step.
        switch(resultCode) {
            case SKConstant.RESULT_CODE_ERROR_NOT_INSTALL:
                OpenPassClient.getInstance().showPromptDialog(OpenPassClient.PromptType.INSTALL);
                break;
            case SKConstant.RESULT_CODE_ERROR_NEED_UPDATE:
                OpenPassClient.getInstance().showPromptDialog(OpenPassClient.PromptType.UPDATE);
                break;
            case SKConstant.RESULT_CODE_ERROR_APP_DISABLED:
                OpenPassClient.getInstance().showPromptDialog(OpenPassClient.PromptType.ENABLING);
                break;
            default:
                break;
        }
    }

}
