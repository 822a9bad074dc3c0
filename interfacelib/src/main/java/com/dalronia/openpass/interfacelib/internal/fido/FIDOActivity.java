/*
 * Runs one FIDO request as a progress screen between the calling app, the FIDO server and the
 * external FIDO app. onCreate checks that the FIDO app package is installed and reads the user,
 * activity code, transaction text and license data from the intent. sendRequest then posts a
 * server request through RequestTask, or for deregistration, PIN change and history launches the
 * FIDO app directly. A successful server reply keeps its session and goes to the client's
 * fidoHandleBundle. The FIDO app's answer comes back in onActivityResult, which runs ResponseTask
 * with that session or builds an error bundle. Final results go to the static
 * SKCallback.messageCallback, or to a toast when it is null, before the activity finishes.
 */
package com.dalronia.openpass.interfacelib.internal.fido;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalronia.openpass.interfacelib.R;
import com.dalronia.openpass.interfacelib.SKCallback;
import com.dalronia.openpass.interfacelib.SKConstant;
import com.dalronia.openpass.interfacelib.SKFidoManager;
import com.dalronia.openpass.interfacelib.internal.OpenPassClient;
import com.dalronia.openpass.interfacelib.internal.fido.request.RequestBuilder;
import com.dalronia.openpass.interfacelib.internal.fido.task.RequestTask;
import com.dalronia.openpass.interfacelib.internal.fido.task.ResponseTask;

public class FIDOActivity extends Activity {
    private static final String TAG = "FIDOView";

    /**
     * Same object as this; the listeners use it for their toasts.
     */
    private Context context;
    /**
     * Activity code from the AUTHTYPE extra, 9999 when the extra is missing; it selects the branch
     * in sendRequest.
     */
    private int authType;
    private String userId;
    /**
     * Null until resultListener stores the session from a successful server reply;
     * onActivityResult then passes it to ResponseTask.
     */
    private String session;
    private String tcMessage;
    private ProgressBar progressBar = null;
    private String licenseData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fido_trans_activity);
        context = this;

        progressBar = findViewById(R.id.progress);

        SKFidoManager.setFidoViewActivity(this);

        PackageManager pm = getPackageManager();

        try {
            // getApplicationInfo throws NameNotFoundException when the FIDO package is not
            // installed, which skips the request and shows a toast before finishing.
            pm.getApplicationInfo(FidoConstants.FIDO_PKG.toLowerCase(), PackageManager.GET_META_DATA);

            Intent intent = getIntent();
            this.userId = intent.getStringExtra(FidoConstants.USERID);
            this.authType = intent.getIntExtra(FidoConstants.AUTHTYPE, 9999);
            this.tcMessage = intent.getStringExtra(FidoConstants.TCMSG);
            this.licenseData = intent.getStringExtra("b64LicenseData");

            sendRequest(userId, authType);

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(getApplicationContext(), "MyPass가 설치되지 않았습니다.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    private void sendRequest(String userId, int authType){
        String server = SKFidoManager.getUrl();
        String strEndPoint = null;
        String strAppid = SKFidoManager.getAppID();

        RequestBuilder builder = new RequestBuilder(true);

        progressBar.setVisibility(View.VISIBLE);

        // Each server operation sets its own request type: authentication "1", transaction
        // confirmation "2" with the text as plain-text content, and compact sign "3". Compact sign
        // is sent as an authentication that carries the public key from SKFidoManager.
        if (authType == FidoConstants.REG_ACTIVITY_RES) {
            builder.setOperation(FidoConstants.FIDO_TYPE_REG).setUserId(userId).setAppId(strAppid);
            strEndPoint = FidoConstants.MTSREGREQ;
        } else if (authType == FidoConstants.AUTH_ACTIVITY_RES) {
            builder.setOperation(FidoConstants.FIDO_TYPE_AUTH).setUserId(userId).setAppId(strAppid).setRequestType("1");
            strEndPoint = FidoConstants.MTSAUTHREQ;
        } else if (authType == FidoConstants.TC_ACTIVITY_RES) {
            builder.setOperation(FidoConstants.FIDO_TYPE_TC).setUserId(userId).setAppId(strAppid).setRequestType("2").setTransaction(tcMessage, FidoConstants.TC_CONTENTTYPE_TEXT, "1");
            strEndPoint = FidoConstants.MTSTCREQ;
        } else if(authType == FidoConstants.SSIGN_ACTIVITY_RES) {
            builder.setOperation(FidoConstants.FIDO_TYPE_AUTH).setUserId(userId).setAppId(strAppid).setRequestType("3").setPublicKey(SKFidoManager.getCompactSignPubKey());
            strEndPoint = FidoConstants.MTSSIMPLEREQ;
        } else if (authType == FidoConstants.DEREG_ACTIVITY_RES) {
            // Deregistration first lets the FIDO app select the authenticator. strEndPoint stays
            // null, so no server request is sent before onActivityResult.
            Log.d(TAG, "Switch to select dereg authenticator");
            /* deregistration */
            Intent toFido = new Intent();
            toFido.setClassName(FidoConstants.FIDO_PKG, FidoConstants.FIDO_CLASS);

            toFido.putExtra(FidoConstants.OPERATION, FidoConstants.FIDO_TYPE_DEREG);
            toFido.putExtra(FidoConstants.APPID, strAppid);
            toFido.putExtra(FidoConstants.USERID, userId);
            // DEREG_ACTIVITY_RES selects the deregistration branch of onActivityResult.
            startActivityForResult(toFido, FidoConstants.DEREG_ACTIVITY_RES);
        } else if(authType == FidoConstants.CHANGE_ACTIVITY_RES) {
            // PIN change and history only hand the license data to the FIDO app and finish at
            // once, with no result and no callback.
            Intent toFido = new Intent();
            toFido.setClassName(FidoConstants.FIDO_PKG, FidoConstants.FIDO_PINCHANGE);
            toFido.putExtra("b64LicenseData", this.licenseData);
            startActivity(toFido);
            finish();
            return;
        } else if (authType == FidoConstants.HISTORY_RES) {
            Intent toFido = new Intent();
            toFido.setClassName(FidoConstants.FIDO_PKG, FidoConstants.FIDO_HISTORY);
            toFido.putExtra("b64LicenseData", this.licenseData);
            startActivity(toFido);
            finish();
            return;
        }

        // Only the server branches set an endpoint. The URL is the server address followed by that
        // endpoint, and the reply goes to resultListener.
        if (strEndPoint != null) {
            RequestTask task = new RequestTask(authType, resultListener);
            task.execute(builder.build(), server + strEndPoint);
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        Log.d(TAG, "result from host : " + reqCode + "/" + resultCode);
        Intent intent = getIntent();

        // Maps the request code back to its operation name, for ResponseTask and for the fallback
        // error message.
        String strOperation = FidoConstants.toOperationType(reqCode);
        if (resultCode == FidoConstants.FIDO_RESULT_SUCCESS) {
            if (reqCode == FidoConstants.DEREG_ACTIVITY_RES) {
                /* Deregistration */
                RequestBuilder builder = new RequestBuilder(true);
                builder.setOperation(FidoConstants.FIDO_TYPE_DEREG);
                builder.setAppId(SKFidoManager.getAppID());
                builder.setUserId(userId);
                // Sent to /MtsDeRegRequest. The activity finishes later, in resultListener, when
                // the reply carries AUTHTYPE DEREG_ACTIVITY_RES.
                String keyId = data.getStringExtra(FidoConstants.FIDO_RESULT_SUCCESS_CD_KEYID);
                String aaid = data.getStringExtra(FidoConstants.FIDO_RESULT_SUCCESS_CD_AAID);
                // The authenticator's AAID and key id returned by the FIDO app name the
                // registration in the deregistration request.
                builder.addDeregAuthenticator(aaid, keyId);

                RequestTask task = new RequestTask(FidoConstants.DEREG_ACTIVITY_RES, resultListener);
                task.execute(builder.build(), SKFidoManager.getUrl() + FidoConstants.MTSDEREGREQ);

                // need response
                // don't finish this session
                return;
            }

            // The FIDO app's response message and the session kept from the server reply go to
            // ResponseTask, whose result finishListener reports before finishing.
            Log.d(TAG, "getStringExtra : " + data.getStringExtra(FidoConstants.FIDO_RESULT_SUCCESS_CD));
            progressBar.setVisibility(View.VISIBLE);
            ResponseTask task = new ResponseTask(strOperation, finishListener);
            task.execute(data.getStringExtra(FidoConstants.FIDO_RESULT_SUCCESS_CD), session);
        } else {
            // Every failure reports -1; only the message changes with the request code and the
            // FIDO app's failure code.
            int errorCode = -1;
            Bundle b = new Bundle(2);

            // Without a launch intent, the message names the operation given by toOperationType.
            if (intent == null) {
                b.putInt("resultCode", errorCode);
                b.putString("resultMessage",String.format("FIDO %s에 실패하였습니다.", strOperation));
            } else {
                b.putInt("resultCode", errorCode);

                String errorString = null;

                String strOp = "";
                // Request codes not listed leave strOp empty in the message.
                switch (reqCode) {
                    case FidoConstants.AUTH_ACTIVITY_RES:
                    case FidoConstants.TC_ACTIVITY_RES:
                    case FidoConstants.SSIGN_ACTIVITY_RES:
                        strOp = "인증";
                        break;
                    case FidoConstants.REG_ACTIVITY_RES:
                        strOp = "등록";
                        break;
                    case FidoConstants.DEREG_ACTIVITY_RES:
                        strOp = "해지";
                        break;
                }

                // With no result data or no failure code, a generic failure message for the
                // operation is used.
                if(data == null) errorString = null;
                else errorString = data.getStringExtra(FidoConstants.FIDO_RESULT_FAIL_CD);

                if (errorString == null) {
                    b.putString("resultMessage", String.format("FIDO %s에 실패하였습니다.", strOp));
                } else {
                    // CANCEL_CD, NETWORK_ERROR_CD, NO_REG, LOCAL_AUTHFAIL_ERROR_CD and
                    // AUTHFAIL_ERROR_CD each get their own message, and any other code gets a
                    // generic one. The code is appended in every case.
                    switch (errorString) {
                        case FidoConstants.CANCEL_CD:
                            b.putString("resultMessage", String.format("FIDO %s을 취소하였습니다. (오류코드 : " + errorString + ")", strOp));
                            break;
                        case FidoConstants.NETWORK_ERROR_CD:
                            b.putString("resultMessage", "네트워크 오류가 발생하였습니다. (오류코드 : " + errorString + ")");
                            break;
                        case FidoConstants.NO_REG:
                            b.putString("resultMessage", "FIDO 인증이 등록되어 있지 않습니다. (오류코드 : " + errorString + ")");
                            break;
                        case FidoConstants.LOCAL_AUTHFAIL_ERROR_CD:
                            b.putString("resultMessage", "사용자 인증에 실패하였습니다. (오류코드 : " + errorString + ")");
                            break;
                        case FidoConstants.AUTHFAIL_ERROR_CD:
                            b.putString("resultMessage", String.format("FIDO %s에 실패하였습니다. (오류코드 : " + errorString + ")", strOp));
                            break;
                        default:
                            b.putString("resultMessage", String.format("FIDO %s 실패하였습니다. (오류코드 : " + errorString + ")", strOp));
                            break;
                    }
                }
            }

            // The error bundle goes through finishListener, which hides the progress bar, gives
            // the callback -1 and finishes the activity.
            finishListener.deliver(b);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Attaching on each resume and detaching in finish and onDestroy keeps the client's
        // attached context tied to this activity while it is shown.
        OpenPassClient.getInstance().fidoAttachContext(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        OpenPassClient.getInstance().fidoAttachContext(null);
    }

    @Override
    public void finish() {
        super.finish();

        OpenPassClient.getInstance().fidoAttachContext(null);
    }

    /**
     * Delivered bundles carry resultCode and resultMessage; resultListener also reads AUTHTYPE and
     * SESSION.
     */
    public interface ResultListener{
        void deliver(Bundle data);
    }

    /**
     * Handles server replies from RequestTask. A nonzero code ends the request, and a zero code
     * marked with AUTHTYPE DEREG_ACTIVITY_RES completes deregistration. Any other zero-code reply
     * carries a request message for the FIDO app, so the activity stays open for onActivityResult.
     */
    private ResultListener resultListener = new ResultListener() {
        @Override
        public void deliver(Bundle data) {
            int resultCode = data.getInt("resultCode");
            String resultMessage = data.getString("resultMessage");

            Log.d(TAG, "Request result : "+resultCode+" / "+resultMessage);

            if (resultCode != 0) {
                if(SKCallback.messageCallback != null)
                    SKCallback.messageCallback.onResult(SKConstant.REQUEST_CODE_FIDO, resultCode, resultMessage);
                else
                    Toast.makeText(context, "응답을 전달할 수 없습니다.(콜백 객체가 존재하지 않습니다)", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Replies without AUTHTYPE read as 0 and take the request-message branch.
            int deregCode = data.getInt(FidoConstants.AUTHTYPE,0);
            if (deregCode == FidoConstants.DEREG_ACTIVITY_RES) {
                if(SKCallback.messageCallback != null)
                    SKCallback.messageCallback.onResult(SKConstant.REQUEST_CODE_FIDO, 0, "FIDO 해지가 완료되었습니다.");
                else
                    Toast.makeText(context, "응답을 전달할 수 없습니다.(콜백 객체가 존재하지 않습니다)", Toast.LENGTH_LONG).show();
                finish();
            } else {
                // success result
                session = data.getString(FidoConstants.SESSION);
                // The session is stored before the hand-off, because onActivityResult needs it
                // once the FIDO app answers.
                OpenPassClient.getInstance().fidoHandleBundle(data);
            }
        }
    };

    /**
     * Reports a result unchanged, both for ResponseTask results and for the error bundles built in
     * onActivityResult, and then always finishes.
     */
    private ResultListener finishListener = new ResultListener() {
        @Override
        public void deliver(Bundle data) {
            progressBar.setVisibility(View.GONE);

            int resultCode = data.getInt("resultCode");
            String resultMessage = data.getString("resultMessage");

            if(SKCallback.messageCallback == null)
                Toast.makeText(context, "응답을 전달할 수 없습니다.(콜백 객체가 존재하지 않습니다)", Toast.LENGTH_LONG).show();
            else
                SKCallback.messageCallback.onResult(SKConstant.REQUEST_CODE_FIDO, resultCode, resultMessage);

            finish();
        }
    };
}
