package com.dalronia.openpass.interfacelib;

import java.util.Vector;

/**
 * Holder for the result interfaces used by SKCertManager and SKFidoManager. Each interface
 * declares a single onResult, so a lambda can stand in for it where the language level allows.
 */
public class SKCallback {

    /**
     * This is the basic result shape: the REQUEST_CODE_* value it answers, resultCode, and a
     * message that is JSON on success. The deprecated SKCertManager.OnResultListener has the same
     * signature and is adapted onto this interface.
     */
    public interface MessageCallback {

        /**
         * @param resultCode
         *  실패: RESULT_CODE_FAIL(-1)
         *  MyPass SW 업데이트 필요(1110)
         *  그 외 resultCode가 함께 전달될 경우도 있음.
         * @param requestCode SKConstant의 상수 중 REQUEST_CODE로 시작하는 상수가 전달됨.
         * @param resultMessage
         *  성공 resultCode인 경우 요청한 작업의 결과 데이터를 담은 JSON 형태의 값이 전달됨.
         *  실패 resultCode인 경우 RESULT_MESSAGE_FAIL(실패)외의 값이 전달될 가능성 높음.
         */
        void onResult(int requestCode, int resultCode, String resultMessage);
    }

    /**
     * Same parameter order as SKCertManager.OnSignListener, whose adapter forwards all six values
     * by position, so keep the two in step.
     */
    public interface SignCallback {

        /**
         * @param resultCode
         *  실패: RESULT_CODE_FAIL(-1)
         *  MyPass SW 업데이트 필요(1110)
         *  그 외 resultCode가 함께 전달될 경우도 있음.
         * @param requestCode SKConstant의 상수 중 REQUEST_CODE로 시작하는 상수가 전달됨.
         * @param resultMessage
         *  성공 resultCode인 경우
         *  요청한 작업의 결과 데이터를 담은 JSON 형태의 값이 전달됨.(에러 발생시 서버에서 전달된 에러 코드)
         *  실패 resultCode인 경우
         *  SKConstant.RESULT_MESSAGE_FAIL(실패), "인증서 비밀번호 3회 틀림", "구신서버 에러(에러 코드)", "해당 인증서 없음", "MyPass SW 업데이트 필요" 등의 값이 전달 될 가능성 높음.
         *      UI를 띄우는 작업의 경우 아래와 같은 세부 에러코드가 전달될 수 있음.
         *      RESULT_CODE_NOT_EXIST_UI_RESOURCE: UI 리소스 파일이 없음.
         *      RESULT_CODE_NOT_PERMISSIONS: 앱 권한(e.g, 저장 공간 접근 권한)이 허용되지 않음.
         *      RESULT_CODE_NOT_SUPPORT_FINGERPRINT: 지문을 지원하지 않음.
         *      RESULT_CODE_NOT_REGISTER_FINGERPRINT: 등록된 지문이 없음.
         *      RESULT_CODE_WAITING_FINGERPRINT: 정상적인 지문이 인식 되어 처리 중.
         *      RESULT_CODE_FINGERPRINT_MESSAGE: 지문이 정상적으로 인식되지 않음.(resultMessage의 message 확인)
         *      RESULT_CODE_FINGERPRINT_ERROR: @Deprecated
         *      RESULT_CODE_FINGERPRINT_FAILED: 지문 최대 시도횟수(5회) 초과
         *      RESULT_CODE_USER_CANCELED: 사용자가 UI 닫는 버튼을 누름.
         * @param signData signTokenType이 원문상관(1)인 경우 서명값이 없기 때문에 원문 전달 / 원문상관(0) 서명값 전달
         * @param certificateData 인증서 데이터(인증서, 정책, 인증서해쉬)
         */
        void onResult(int requestCode, int resultCode, String resultMessage, String signData, String certificateData, boolean coverSignData);


    }

    /**
     * Vector locks each individual call, but iterating certList while another thread changes it
     * still needs external locking.
     */
    public interface CertListCallback {

        /**
         * @param resultCode
         *  실패: RESULT_CODE_FAIL(-1)
         *  MyPass SW 업데이트 필요(1110)
         *  그 외 resultCode가 함께 전달될 경우도 있음.
         * @param requestCode SKConstant의 상수 중 REQUEST_CODE로 시작하는 상수가 전달됨.
         * @param resultMessage
         *  성공 resultCode인 경우
         *  요청한 작업의 결과 데이터를 담은 JSON 형태의 값이 전달됨.(에러 발생시 서버에서 전달된 에러 코드)
         *  실패 resultCode인 경우
         *  SKConstant.RESULT_MESSAGE_FAIL(실패), "인증서 비밀번호 3회 틀림", "구신서버 에러(에러 코드)", "해당 인증서 없음", "MyPass SW 업데이트 필요" 등의 값이 전달 될 가능성 높음.
         *      UI를 띄우는 작업의 경우 아래와 같은 세부 에러코드가 전달될 수 있음.
         *      RESULT_CODE_NOT_PERMISSIONS: 앱 권한(e.g, 저장 공간 접근 권한)이 허용되지 않음.
         *      RESULT_CODE_NOT_SUPPORT_FINGERPRINT: 지문을 지원하지 않음.
         *      RESULT_CODE_NOT_REGISTER_FINGERPRINT: 등록된 지문이 없음.
         *      RESULT_CODE_WAITING_FINGERPRINT: 정상적인 지문이 인식 되어 처리 중.
         *      RESULT_CODE_FINGERPRINT_MESSAGE: 지문이 정상적으로 인식되지 않음.(resultMessage의 message 확인)
         *      RESULT_CODE_FINGERPRINT_ERROR: @Deprecated
         *      RESULT_CODE_FINGERPRINT_FAILED: 지문 최대 시도횟수(5회) 초과
         *      RESULT_CODE_USER_CANCELED: 사용자가 UI 닫는 버튼을 누름.
         * @param certList
         *  인증서
         */
        void onResult(int requestCode, int resultCode, String resultMessage, Vector<CertInfo> certList);

    }

    /**
     * remainTime arrives as a String of seconds, so parse it before doing arithmetic.
     * referenceNumber identifies the registered OTP.
     */
    public interface OtpCallback {

        /**
         * @param resultCode
         *  실패: RESULT_CODE_FAIL(-1)
         *  MyPass SW 업데이트 필요(1110)
         *  그 외 resultCode가 함께 전달될 경우도 있음.
         * @param requestCode SKConstant의 상수 중 REQUEST_CODE로 시작하는 상수가 전달됨.
         * @param resultMessage
         *  성공 resultCode인 경우
         *  요청한 작업의 결과 데이터를 담은 JSON 형태의 값이 전달됨.(에러 발생시 서버에서 전달된 에러 코드)
         *  실패 resultCode인 경우
         *  SKConstant.RESULT_MESSAGE_FAIL(실패), "인증서 비밀번호 3회 틀림", "구신서버 에러(에러 코드)", "해당 인증서 없음", "MyPass SW 업데이트 필요" 등의 값이 전달 될 가능성 높음.
         *      UI를 띄우는 작업의 경우 아래와 같은 세부 에러코드가 전달될 수 있음.
         *      RESULT_CODE_NOT_PERMISSIONS: 앱 권한(e.g, 저장 공간 접근 권한)이 허용되지 않음.
         *      RESULT_CODE_NOT_SUPPORT_FINGERPRINT: 지문을 지원하지 않음.
         *      RESULT_CODE_NOT_REGISTER_FINGERPRINT: 등록된 지문이 없음.
         *      RESULT_CODE_WAITING_FINGERPRINT: 정상적인 지문이 인식 되어 처리 중.
         *      RESULT_CODE_FINGERPRINT_MESSAGE: 지문이 정상적으로 인식되지 않음.(resultMessage의 message 확인)
         *      RESULT_CODE_FINGERPRINT_ERROR: @Deprecated
         *      RESULT_CODE_FINGERPRINT_FAILED: 지문 최대 시도횟수(5회) 초과
         *      RESULT_CODE_USER_CANCELED: 사용자가 UI 닫는 버튼을 누름.
         * @param referenceNumber 등록한 OTP에 대한 유일성을 보장하는 고유번호
         * @param otpValue OTP 값
         * @param remainTime OTP 유효시간(초단위)
         */
        void onResult(int requestCode, int resultCode, String resultMessage, String referenceNumber, String otpValue, String remainTime);

    }

    /**
     * Public static fields give one slot per callback kind for the whole process. They start as
     * null, and a later assignment replaces the earlier one.
     */
    public static MessageCallback messageCallback;
    public static SignCallback signCallback;
    public static CertListCallback certListCallback;
    public static OtpCallback otpCallback;

}
