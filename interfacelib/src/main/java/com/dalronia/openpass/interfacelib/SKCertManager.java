package com.dalronia.openpass.interfacelib;

import android.content.Context;
import android.support.annotation.Nullable;

import com.dalronia.openpass.interfacelib.internal.OpenPassClient;

import java.util.Vector;

/**
 * Static facade in which every call forwards to the single OpenPassClient instance. SKFidoManager
 * goes through the same instance.
 */
public class SKCertManager {

    /* launch mode */
    public static final int LAUNCH_MODE_REAL = 1;
    /**
     * Same values as SKFidoManager.LAUNCH_MODE_*. This class forwards launchMode without checking
     * its range.
     */
    public static final int LAUNCH_MODE_TEST = 2;

    /**
     * @param context application context
     * @param companyId 고객사 명 kisa.sign.master 인증서로 구입한 서명모듈 사용 시 반드시 인증서 발급 형식인 “고객사명(서명모듈용-CA명)” 형태로 입력
     * @param launchMode real(1), test(2)
     * @param callback SKCallback.MessageCallback
     * @return try to service bind - success: RESULT_CODE_OK(0), fail: RESULT_CODE_FAIL(-1)
     */
    public static int initMyPass(final Context context, final String companyId, int launchMode, SKCallback.MessageCallback callback) {
        // Same initialize call as SKFidoManager.initOpenPass, with no auth type passed.
        // isInitialized and clear below, by contrast, are scoped to AuthType.CERT.
        return OpenPassClient.getInstance().initialize(context, companyId, launchMode, callback);
    }

    public static boolean isInitialized() {
        // Reports only the CERT binding. A FIDO binding is checked through
        // SKFidoManager.isInitialized.
        return OpenPassClient.getInstance().isServiceBound(OpenPassClient.AuthType.CERT);
    }

    public static void clear() {
        // Releases only the CERT side. Call SKFidoManager.clear as well when both were used.
        OpenPassClient.getInstance().release(OpenPassClient.AuthType.CERT);
    }

    /**
     * 버전 정보 요청
     * @param context application context
     * @param callback int requestCode, int resultCode, String resultMessage
     *          resultCode: SKConstant.RESULT_CODE_OK(성공), SKConstant.RESULT_CODE_FAIL(실패)
     *          resultMessage: 성공 시 JSON 형태의 버전 정보{ "resultMessage": "성공", "deviceId": ""(기기고유값), "androidKeyStoreVersion": ""(안드로이드 키스토어 버전), "hsmVersion": ""(안드로이드 하드웨어 모듈) }, 실패 시 SKconstant.RESULT_MESSAGE_FAIL(실패)
     */
    public static void getMyPassVersion(final Context context, SKCallback.MessageCallback callback) {
        OpenPassClient.getInstance().requestSetupInfo(context, callback);
    }

    /**
     * @param context application context
     * @param companyId 고객사 명
     * @param launchMode real(1), test(2)
     * @return try to service bind - success: RESULT_CODE_OK(0), fail: RESULT_CODE_FAIL(-1)
     */
    public static int restoreInstanceState(final Context context, final String companyId, final int launchMode) {
        // Unlike initMyPass this takes no callback, so the int return is the only report.
        return OpenPassClient.getInstance().restoreSession(context, companyId, launchMode);
    }

    /**
     * openpass 미설치시 설치 가능한 마켓 페이지로 이동
     */
    public static void installMyPass() {
        OpenPassClient.getInstance().openMarket();
    }

    /**
     * MyPass 페이지 호출
     * @param requestCode REQUEST_CODE_INIT(서비스 바인딩, initMyPass 사용 권장), REQUEST_CODE_SET_UI_RESOURCE_FILE(UI 리소스 파일 설치), REQUEST_CODE_GET_MYPASS_VERSION(MyPass 버전정보 요청)
     * @param resultCode SKConstant.RESULT_CODE_OK, SKConstant.RESULT_CODE_FAIL, SKConstant.RESULT_CODE_CLEAR(UI 리소스 파일 삭제)
     * @param data requestCode가 REQUEST_CODE_INIT일 때 JSON 형태의 고객사 정보 필요(필수), requestCode가 REQUEST_CODE_SET_UI_RESOURCE_FILE일 때 JSON 형태의 UI 리소스 파일 경로 필요(필수), requstCode가 REQUEST_CODE_GET_MYPASS_VERSION일 때 NULL
     * @param callback SKCallback.MessageCallback 반환
     * ==========================
     * RESULT_CODE_OK(성공), RESULT_CODE_FAIL(실패)
     * ==========================
     */
    public static void callMyPassPage(int requestCode, final int resultCode, String data, SKCallback.MessageCallback callback) {
        OpenPassClient.getInstance().callMyPassPage(requestCode, resultCode, data, callback);
    }

    /**
     * 전자서명
     * @param requestCode 기본: REQUEST_CODE_KOSCOM_FULL_SIGN(금결원 방식 서명값), 토큰용: REQUEST_CODE_RANDOM_KOSCOM(금결원 방식 랜덤값), REQUEST_COMPACT_SIGN(compact 방식 서명값), REQUEST_COMPACT_SIGN_WITH_CERT(compact 방식 서명값 + 인증서 정보)
     * @param certificateList 발급자 정보. MyPass 페이지의 getCertificateList()에서 반환받은 값(
     * @param signData 서명값 생성 대상 값(원문또는 해쉬)
     * @param authType 인증 방법 지정. PASSWORD, PIN, FINGERPRINT, PATTERN, ALL
     * @param useTrustZone Trustzone 사용 여부
     * @param policyMode 서명 정책 지정. ALL(모든 정책 통과 가능), GENERAL_PRIVATE(일반 개인 정책), GENERAL_BUSINESS(일반 법인 정책), SECURITIES_ONLY(증권 전용 정책), SPECIFIED_ONLY(goa등 특정 기관 전용 정책)
     * @param clientNonce 서버에서 생성된 nonce, compact 방식 서명 시 필요
     * @param callback SKCallback.SignCallback 반환
     * ===========================
     *  성공시
     *  resultCode - RESULT_CODE_OK, requestCode: REQUEST_CODE_KOSCOM_FULL_SIGN(기본금결원 Full 서명), REQUEST_CODE_RANDOM_KOSCOM(토큰용 금결원 랜덤값), REQUEST_COMPACT_SIGN(compact 방식 서명값), REQUEST_COMPACT_SIGN_WITH_CERT(compact 방식 서명값 + 인증서 정보),
     *  resultMessage: JSON 문자열(SignedData, Certificate, 그 외), signData: 서명값, certificateData: 인증서(nonce)
     * 실패
     *  resultCode - RESULT_CODE_FAIL
     *  resultMessage: 오류메시지, requestCode: not important
     * ===========================
     */
    public static void sign(int requestCode, @Nullable String certificateList, byte[] signData, int authType, boolean useTrustZone, int policyMode, String clientNonce, SKCallback.SignCallback callback) {
        // certificateList is @Nullable. The other arguments are forwarded without checks in this
        // class.
        OpenPassClient.getInstance().sign(requestCode, certificateList, signData, authType, useTrustZone, policyMode, clientNonce, callback);
    }

    /**
     * compact formatter 서명
     * @param signData 서명할 데이터
     * @return json 데이터
     */
    public static byte[] compactSign(byte[] signData) {
        // Synchronous: the result is returned directly rather than through a callback.
        return OpenPassClient.getInstance().compactSign(signData);
    }

    /**
     * 공동인증서 발급
     * @param licenseData B64 인코딩된 licenseData문자열
     * @param certificateList 발급할 인증서의 발급자 정보
     * @param validity 유효기간(1: 1년, 5: 5년)
     * @param callback
     */
    public static void issue(String licenseData, String certificateList, int validity, SKCallback.MessageCallback callback) {
        OpenPassClient.getInstance().issue(licenseData, certificateList, validity, callback);
    }

    /**
     * 입력받은 태그명으로 이름 값(재사용 방지이용) 반환
     * @param token 임의의 값
     * @param tagName 태그명
     * @return token 태그 값 + 시간 값을 이용한 이름 값
     */
    public static String getToken(String token, String tagName) {
        // Synchronous: returns the value directly.
        return OpenPassClient.getInstance().getToken(token, tagName);
    }

    /**
     * OTP ID 생성
     * @param mtsAppId 고객사 ID
     * @param useTrustZone TrustZone 사용 여부
     * @return OTP ID 값
     */
    public static String requestOTPId(String mtsAppId, boolean useTrustZone) {
        // Synchronous: returns the OTP ID directly, with no callback.
        return OpenPassClient.getInstance().requestOTPId(mtsAppId, useTrustZone);
    }

    /**
     * OTP 등록
     * @param otpId OTP ID 값
     * @param otpSvrPub 금결원 모듈 값
     * @param otpSvrRand 금결원 모듈 값
     * @param callback
     */
    public static void registerOTP(String otpId, String otpSvrPub, String otpSvrRand, SKCallback.OtpCallback callback) {
        OpenPassClient.getInstance().registerOTP(otpId, otpSvrPub, otpSvrRand, callback);
    }

    /**
     * OTP 값 생성
     * @param otpId OTP ID 값
     * @param otpSvrPub 금결원 모듈 값
     * @param otpSvrRand 금결원 모듈 값
     * @param callback
     */
    public static void makeOTPValue(String otpId, String otpSvrPub, String otpSvrRand, SKCallback.OtpCallback callback) {
        OpenPassClient.getInstance().makeOTPValue(otpId, otpSvrPub, otpSvrRand, callback);
    }

    /**
     * 개별 UI 적용으로 고객사 개별 UI zip파일 설치
     * @param requestCode REQUEST_CODE_GET_UI_RESOURCE_VERSION(UI리소스 버전 정보 요청), REQUEST_CODE_SET_UI_RESOURCE_FILE(UI 리소스 파일 설치)
     * @param callback
     * ========================
     * requestCode가 REQUEST_CODE_GET_UI_RESOURCE_VERSION인 경우
     * 1.성공: resultCode: RESULT_CODE_OK(성공), resultMessage: JSON 형태의 버전정보
     * 2. 실패: resultCode: RESULT_CODE_FAIL(실패), resultMessage: 오류메시지
     * requestCode가 REQUEST_CODE_SET_UI_RESOURCE_FILE인 경우
     * 1.성공: resultCode: RESULT_CODE_OK(성공), resultMessage: JSON 형태의 버전정보
     * 2. 실패: resultCode: RESULT_CODE_FAIL(실패), resultMessage: 오류메시지
     * ========================
     */
    public static void setUIResourceFile(int requestCode, SKCallback.MessageCallback callback) {
        OpenPassClient.getInstance().requestUiVersion(requestCode, callback);
    }

    /**
     * 개별 UI 적용으로 고객사 개별 UI zip파일 설치
     * @param zipFilePath UI 리소스 파일의 zip 경로
     * @param requestCode REQUEST_CODE_GET_UI_RESOURCE_VERSION(UI리소스 버전 정보 요청), REQUEST_CODE_SET_UI_RESOURCE_FILE(UI 리소스 파일 설치)
     * @param callback
     * ========================
     * requestCode가 REQUEST_CODE_GET_UI_RESOURCE_VERSION인 경우
     *  resultCode: RESULT_CODE_OK(성공), resultMessage: JSON 형태의 버전정보
     * requestCode가 REQUEST_CODE_SET_UI_RESOURCE_FILE인 경우
     *  1.성공: resultCode: RESULT_CODE_OK(성공), resultMessage: 파일명(-) 설치 완료
     *  2. 실패: resultCode: RESULT_CODE_FAIL(실패), resultMessage: 오류메시지
     * ========================
     */
    public static void setUIResourceFile(String zipFilePath, final int requestCode, SKCallback.MessageCallback callback) {
        OpenPassClient.getInstance().loadUiZip(zipFilePath, requestCode, callback);
    }

    /**
     * 고객사에서 별도 UI로 에러팝업 호출 시 에러전달을 위한 함수(OpenPassActivity가 백그라운드에 있을 때 호출되어야 함)
     * RESULT_CODE_ERROR_NOT_INSTALL(마이패스 미설치), RESULT_CODE_NOT_SUPPORT_FINGERPRINT(지문 미지원),
     * RESULT_CODE_NOT_REGISTER_FINGERPRINT(지문 미등록), RESULT_CODE_ERROR_APP_DISABLED(기능 미설정),
     * RESULT_CODE_ERROR_NEED_UPDATE(최신버전 필요), RESULT_CODE_FAIL(알 수 없는 오류) 등의 에러가 반환될 가능성 높음
     * @param resultCode SKConstant의 상수 RESULT_CODE 중 에러를 표현하는 상수
     */
    public static void showErrorPopup(int resultCode) {
        // Only these three codes open a dialog. Every other code falls to default and does
        // nothing, including RESULT_CODE_FAIL and the fingerprint codes listed above. Keep this
        // mapping identical to SKFidoManager.showErrorPopup.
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

    /**
     * Old name kept for existing callers; it forwards unchanged to initMyPass.
     */
    @Deprecated
    public static int initOpenPass(final Context context, final String companyId, int launchMode, SKCallback.MessageCallback callback) {
        return initMyPass(context, companyId, launchMode, callback);
    }

    @Deprecated
    public static void getOpenPassVersion(final Context context, SKCallback.MessageCallback callback) {
        getMyPassVersion(context, callback);
    }

    @Deprecated
    public static void installOpenPass(){
        installMyPass();
    }

    @Deprecated
    public static void callOpenPassPage(int requestCode, final int resultCode, String data, SKCallback.MessageCallback callback) {
        callMyPassPage(requestCode, resultCode, data, callback);
    }



    /**
     * Same signature as SKCallback.MessageCallback. The deprecated overloads below wrap it in an
     * anonymous MessageCallback.
     */
    @Deprecated
    public interface OnResultListener {
        void onResult(int requestCode, int resultCode, String resultMessage);
    }

    @Deprecated
    public interface OnSignListener {
        void onResult(int requestCode, int resultCode, String resultMessage, String signData, String certificateData, boolean coverSignData);
    }

    @Deprecated
    public interface OnCertListListener {
        void onResult(int requestCode, int resultCode, String resultMessage, Vector<CertInfo> certList);
    }

    /**
     * Parameter names differ from SKCallback.OtpCallback: otpId, otpSvrPub and otpSvrRand here
     * versus referenceNumber, otpValue and remainTime there.
     */
    @Deprecated
    public interface OnOtpListener {
        void onResult(int requestCode, int resultCode, String resultMessage, String otpId, String otpSvrPub, String otpSvrRand);
    }

    /**
     * Overloads initOpenPass above. A bare null as the last argument matches both MessageCallback
     * and OnResultListener and does not compile, so cast it.
     */
    @Deprecated
    public static int initOpenPass(final Context context, final String companyId, int launchMode, final OnResultListener listener){
        return SKCertManager.initMyPass(context, companyId, launchMode, new SKCallback.MessageCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, String resultMessage) {
                // listener is only dereferenced when a result is delivered. A null listener
                // therefore fails at that point, not when this method is called.
                listener.onResult(requestCode, resultCode, resultMessage);
            }
        });
    }

    @Deprecated
    public static void getOpenPassVersion(final Context context, final OnResultListener listener) {
        SKCertManager.getMyPassVersion(context, new SKCallback.MessageCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, String resultMessage) {
                listener.onResult(requestCode, resultCode, resultMessage);
            }
        });
    }

    /**
     * Keeps the current name, so it overloads the non-deprecated callMyPassPage. The same
     * null-argument ambiguity applies.
     */
    @Deprecated
    public static void callMyPassPage(int requestCode, final int resultCode, String data, final OnResultListener listener) {
        SKCertManager.callMyPassPage(requestCode, resultCode, data, new SKCallback.MessageCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, String resultMessage) {
                // The inner requestCode and resultCode shadow the outer parameters, so the
                // listener receives the values from the reply, not the ones passed in.
                listener.onResult(requestCode, resultCode, resultMessage);
            }
        });
    }

    @Deprecated
    public static void sign(final int requestCode, @Nullable String certificateList, byte[] signData, int authType, boolean useTrustZone, int policyMode, String clientNonce, final OnSignListener listener) {
        SKCertManager.sign(requestCode, certificateList, signData, authType, useTrustZone, policyMode, clientNonce, new SKCallback.SignCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, String resultMessage, String signData, String certificateData, boolean coverSignData) {
                // The inner requestCode and signData shadow the outer ones. The listener gets the
                // reply's String signData, not the byte[] that was sent.
                listener.onResult(requestCode, resultCode, resultMessage, signData, certificateData, coverSignData);
            }
        });
    }

    @Deprecated
    public static void issue(String licenseData, String certificateList, int validity, final OnResultListener listener) {
        SKCertManager.issue(licenseData, certificateList, validity, new SKCallback.MessageCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, String resultMessage) {
                listener.onResult(requestCode, resultCode, resultMessage);
            }
        });
    }

    @Deprecated
    public static void setUIResourceFile(int requestCode, final OnResultListener listener) {
        SKCertManager.setUIResourceFile(requestCode, new SKCallback.MessageCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, String resultMessage) {
                listener.onResult(requestCode, resultCode, resultMessage);
            }
        });
    }

    @Deprecated
    public static void setUIResourceFile(String zipFilePath, final int requestCode, final OnResultListener listener) {
        SKCertManager.setUIResourceFile(zipFilePath, requestCode, new SKCallback.MessageCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, String resultMessage) {
                listener.onResult(requestCode, resultCode, resultMessage);
            }
        });
    }

}
