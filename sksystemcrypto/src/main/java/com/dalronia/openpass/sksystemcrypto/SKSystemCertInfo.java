/*
 * Wraps one X.509 certificate, parsed from DER bytes or from a Base64 string, and returns its
 * fields as ints and strings. Both constructors go through loadCertificate, which fills the single
 * certificate field. Every getter checks that field first and returns null, -1 or true when
 * parsing failed; the failure itself is left in the inherited error code and string. Validity
 * dates pass through formatDate to become GMT or default-zone text, and the subject and issuer
 * helpers split the DN text on commas.
 */
package com.dalronia.openpass.sksystemcrypto;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SKSystemCertInfo extends SKDefine {

    private enum TimeZoneID {
        TIMEZONE_GMT,
        TIMEZONE_LOCAL
    }

    private static final String CERT_POLICY_OID = "2.5.29.32";

    /**
     * Stays null after a failed parse, and the null check at the top of each getter depends on
     * this.
     */
    private X509Certificate certificate;

    public SKSystemCertInfo(byte[] derCert) {
        loadCertificate(derCert);
    }

    public SKSystemCertInfo(String b64Cert)  {
        byte[] derCert = Base64.decode(b64Cert, Base64.DEFAULT);
        loadCertificate(derCert);
    }

    private void loadCertificate(byte[] derCert) {
        // reset runs before parsing. On a CertificateException, certificate remains null and code
        // -11104 with its string is recorded for the caller to read.
        reset();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(derCert));
        } catch (CertificateException e) {
            e.printStackTrace();
            mLastErrorCode = -11104;
            mLastErrorString = "ERROR_CertificateException";
        }
    }



/* Getter */
    /*인증서의 버전을 가져온다*/
    public int getVersion() {
        if (certificate == null) return -1;
        return certificate.getVersion();
    }
    /*인증서의 일련번호를 가져온다. int에 담기지 않는 일련번호는 -1*/
    public int getSerialNumber() {
        if (certificate == null) return -1;
        // bitLength ignores the sign, so a serial needing up to 31 bits converts exactly. For
        // example, 0x7FFFFFFF gives 2147483647, while 0x80000000 has bitLength 32 and gives -1.
        if (certificate.getSerialNumber().bitLength() > 31) return -1;
        return certificate.getSerialNumber().intValue();
    }
    /*인증서의 SubjectDN을 가져온다*/
    public String getSubjectDN() {
        if (certificate == null) return null;

        String rtnValue;
        rtnValue = certificate.getSubjectDN().getName();
        // Only the CN, OU, O and C keys are lowercased; any other attribute key keeps the case
        // that getName produced.
        rtnValue = rtnValue.replace("CN=", "cn=");
        rtnValue = rtnValue.replace("OU=", "ou=");
        rtnValue = rtnValue.replace("O=", "o=");
        rtnValue = rtnValue.replace("C=", "c=");
        return rtnValue;
    }
    /*인증서의 SubjectDN중 cn을 가져온다*/
    public String getSubjectCommonName() {
        if (certificate == null) return null;
        String[] tmp;
        // Reads the lowercased DN and looks only at its first comma-separated element. So
        // "cn=user01,ou=x,o=y" gives "user01", and a DN that does not begin with cn gives null.
        tmp = getSubjectDN().split(",");
        if(tmp[0].startsWith("cn=") || tmp[0].startsWith("CN=")) {
            return tmp[0].substring(3);
        }
        return null;
    }
    /*인증서의 IssuerDN을 가져온다*/
    public String getIssuerDN() {
        if (certificate == null) return null;
        return certificate.getIssuerDN().getName();
    }
    /*인증서의 발급자 정보 중 회사명을 가져온다*/
    public String getIssuerName() {
        if (certificate == null) return null;
        String[] tmp;
        int i;
        // The issuer DN is not lowercased, so both key cases are tested and the first match wins.
        // "ou=" elements never match because they do not start with "o=", so "cn=CA1,ou=Dev,o=Org"
        // gives "Org".
        tmp = getIssuerDN().split(",");
        for (i=0; i<tmp.length; i++) {
            if (tmp[i].startsWith("o=") || tmp[i].startsWith("O=")) {
                return tmp[i].substring(2);
            }
        }
        return null;
    }

    /*인증서의 notBefore(GMT, yyyy.MM.dd HH:mm:ss)을 가져온다*/
    public String getNotBeforeGMT() {
        if (certificate == null) return null;
        return getNotBeforeGMT("yyyy.MM.dd HH:mm:ss");
    }
    /*인증서의 notBefore(GMT, customFormat)을 가져온다*/
    public String getNotBeforeGMT(String format) {
        if (certificate == null) return null;
        return formatDate(TimeZoneID.TIMEZONE_GMT, format, certificate.getNotBefore());
    }
    /*인증서의 notBefore(Local, yyyy.MM.dd HH:mm:ss)을 가져온다*/
    public String getNotBefore() {
        if (certificate == null) return null;
        return getNotBefore("yyyy.MM.dd HH:mm:ss");
    }
    /*인증서의 notBefore(Local, customFormat)을 가져온다*/
    public String getNotBefore(String format) {
        if (certificate == null) return null;
        return formatDate(TimeZoneID.TIMEZONE_LOCAL, format, certificate.getNotBefore());
    }
    /*인증서의 notAfter(GMT, yyyy.MM.dd HH:mm:ss)을 가져온다*/
    public String getNotAfterGMT() {
        if (certificate == null) return null;
        return getNotAfterGMT("yyyy.MM.dd HH:mm:ss");
    }
    /*인증서의 notAfter(GMT, customFormat)을 가져온다*/
    public String getNotAfterGMT(String format) {
        if (certificate == null) return null;
        return formatDate(TimeZoneID.TIMEZONE_GMT, format, certificate.getNotAfter());
    }
    /*인증서의 notAfter(Local, yyyy.MM.dd HH:mm:ss)을 가져온다*/
    public String getNotAfter() {
        if (certificate == null) return null;
        return getNotAfter("yyyy.MM.dd HH:mm:ss");
    }
    /*인증서의 notAfter(Local, customFormat)을 가져온다*/
    public String getNotAfter(String format) {
        if (certificate == null) return null;
        return formatDate(TimeZoneID.TIMEZONE_LOCAL, format, certificate.getNotAfter());
    }

    // GMT and Locale time format
    private String formatDate(TimeZoneID zoneID, String format, Date date) {
        String rtnValue;
        SimpleDateFormat simpleDateFormat;

        // A new SimpleDateFormat is built on every call, so no formatter state is shared between
        // callers.
        simpleDateFormat = new SimpleDateFormat(format);
        // Example: a notAfter of 15:00:00 GMT prints as 15:00:00 in the GMT branch, but as
        // 00:00:00 of the following day when the default zone is UTC+9.
        if(zoneID == TimeZoneID.TIMEZONE_GMT)
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        else
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
        rtnValue = simpleDateFormat.format(date);
        return rtnValue;
    }

    /*
    리턴값
        0 : 인증서 만료되지않았음
        1 : 인증서 만료됨
       -1 : 에러(인증서 유효성 오류)
     */
    public int isExpired() {
        if (certificate == null) return -1;
        try {
            // checkValidity compares against the current time. A certificate that is not yet valid
            // returns -1, the same value as a missing certificate, so -1 does not tell the two
            // apart.
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            return 1;
        } catch (CertificateNotYetValidException e) {
            return -1;
        }
        return 0;
    }

    /*
    인자값 : days
        현재 시간으로부터 days만큼 지난 미래의 시간에 대해 인증서 만료를 점검한다.

    리턴값
        true : 주어진 인자값보다 같거나 날짜가 적을 경우
        false : 주어진 인자값보다 만료 날짜가 길 경우
        인증서가 없으면 true
     */
    public boolean isExpriredAfterDays(int days) {
        if (certificate == null) return true;
        // The 24L keeps the product in long arithmetic: 30 days is 2,592,000,000 ms, which would
        // overflow an int. The test is a strict less-than, so a notAfter exactly at now plus days
        // returns false. A negative days checks a point in the past.
        if (certificate.getNotAfter().getTime() < System.currentTimeMillis() + days * 24L * 60 * 60 * 1000L) {
            return true;
        }
        return false;
    }
    /*인증서 서명 알고리즘의 이름(SHA256withRSAEncryption, ...)을 가져온다*/
    public String getSignAlgorithmName() {
        if (certificate == null) return null;
        return certificate.getSigAlgName();
    }
    /*인증서 서명 알고리즘의 oid(1.2.840.113549.1.1.11, ...)를 가져온다*/
    public String getSignAlgorithmOidString() {
        if (certificate == null) return null;
        return certificate.getSigAlgOID();
    }
    /*인증서의 공개키를 바이트 배열로 가져온다*/
    public byte[] getPublicKeyInfo() {
        if (certificate == null) return null;
        // For a certificate key, getEncoded gives the X.509 SubjectPublicKeyInfo DER encoding.
        return certificate.getPublicKey().getEncoded();
    }
    /*인증서의 공개키를 Base64 스트링으로 가져온다*/
    public String getB64PublicKeyInfo() {
        if (certificate == null) return null;
        return SKUtil.bin2b64( getPublicKeyInfo() );
    }

    /*
    인증서 확장필드 중 인증서 정책(cert Policy)의 OId 값을 가져온다.
     */
    public String getCertPolicyIdString() {
        if (certificate == null) return null;
        // getExtensionValue returns the extension wrapped in a DER OCTET STRING, or null when the
        // certificate has no such extension. The bytes and the fixed offset 6 go to
        // SKDEROid.der2str unchanged.
        byte[] certPolicy = certificate.getExtensionValue(CERT_POLICY_OID);

        return SKDEROid.der2str(certPolicy, 6);
    }
}
