package com.dalronia.openpass.sksystemcrypto;

/**
 * SKSystemASymm
 *
 * Asymmetry Key 암호화/복호화알고리즘(RSA) 수행을 위한 인터페이스입니다.<br>
 */
public interface SKSystemASymm {
	
	/**
	 * 키 페어 생성 
	 * 
	 * @param 		keyPairFileName 키파일명
	 * 
	 * @return		생성 성공 시 양수, 생성 실패 시 음수
	 */
	public int makeKeyPair(String keyPairFileName);

	/**
	 * 서명값 생성
	 *
	 * @param 		pData 원본 데이터
	 *
	 * @return 		서명 값
	 */	
	public byte[] sign(byte[] pData);
	
	/**
	 * 서명값 검증
	 *
	 * @param 	plainData 원본 데이터
	 * @param 	signedData 서명값
	 * 
	 * @return 	검증 성공 시 양수, 검증 실패 시 음수
	 */
	public int verify(byte[] plainData, byte[] signedData);	
	
	/**
	 * 공개키로 서명값 검증
	 *
	 * @param 	pData 원본 데이터
	 * @param 	signData 서명값
	 * @param 	pubKey 공개키
	 * 
	 * @return 	검증 성공 시 양수, 검증 실패 시 음수
	 */	
	public int verifyWithPublicKey(byte[] pData,byte[] signData, byte[] pubKey);
	
	/**
	 * 인증서로 서명값 검증
	 *
	 * @param 	pData 원본 데이터
	 * @param 	signData 서명값
	 * @param 	x509Cert 인증서
	 * 
	 * @return 	검증 성공 시 양수, 검증 실패 시 음수
	 */	
	public int verifyWithCertificate(byte[] pData,byte[] signData, byte[] x509Cert);	
	
	/** 
	 * 공개키 정보로 서명값 검증
	 *
	 * @param 	pData 원본 데이터
	 * @param 	signData 서명값
	 * @param 	keyInfo 공개키정보(Subject Public Key Info)
	 * 
	 * @return 	검증 성공 시 양수, 검증 실패 시 음수
	 */
	public int verifyWithPublicKeyInfo(byte[] pData, byte[] signData, byte[] keyInfo) ;
	
	/** 
	 * 인증서로 암호화
	 *
	 * @param 	pData 원본 데이터
	 * @param 	x509Cert 인증서
	 * 
	 * @return 	암호화된 데이터
	 */
	public byte[] encryptWithCertificate(byte[] pData, byte[] x509Cert);	

	/** 
	 * 공개키로 암호화
	 *
	 * @param 	pData 원본 데이터
	 * @param 	pubKey 공개키
	 * 
	 * @return 	암호화된 데이터
	 */
	public byte[] encryptWithPublicKey(byte[] pData, byte[] pubKey);	

	/** 
	 * 공개키 정보로 암호화
	 *
	 * @param 	pData 원본 데이터
	 * @param 	pubKeyInfo 공개키 정보
	 * 
	 * @return 	암호화된 데이터
	 */
	public byte[] encryptWithPublicKeyInfo(byte[] pData, byte[] pubKeyInfo);

}
