/*
 * Writes five TLV elements into an in-memory stream with the Stlv encoders, dumps the bytes, then
 * scans them for the LSTR tag and prints the binary value found. The scan starts at the first
 * element and skips each non-matching one by its header, so every element written before the
 * target must be well formed.
 */
package com.nortevia.xdbe.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

//
//  Stlv 클래스 사용 예제
///////////////////////////////////////////////////////////////////////////////
public class StlvTest {
    //
    //  Test Main
    ///////////////////////////////////////////////////////////////////////////
	public static void main(String[] args) 
	{		
        int nRetCode = 0;
        
        // These three tags fall in 0x8000 to 0x9FFF, so each encodes as one 4-byte word: the tag
        // in the upper 16 bits and the value in the lower 16.
        int nTag1   = 0x8000 + 2010;
        int nTag2  	= 0x8000 + 2210;
        int nTag3   = 0x8000 + 2220;
        // In 0xA000 to 0xBFFF, the string range: a 4-byte header, then the bytes padded to a
        // multiple of 4.
        int nTag4   = 0xA000 + 2230;
        int nTag5   = 0xA000 + 2240;
        // In the LSTR range, so it gets an 8-byte header: the tag word, then a length word.
        int nTag6   = 0x50000000 + 2330;
         
        int nVal1   = 48;
        int nVal2   = 81;
        int nVal3   = 136;
        String strVal = "12qwaszx";
        // Five bytes are padded to 8, so this element takes 8 + 8 = 16 bytes.
        byte[] strByte = new byte[]{1,2,3,4,5};
        
        ////////////////////////////////////////////////////////////
        //////////////////// 단위 TLV 생성모듈 /////////////////////    
        ////////////////////////////////////////////////////////////
        ByteArrayOutputStream bufferOs = new ByteArrayOutputStream();
    
        try {
            
        	// TLV 생성 예제
            nRetCode = Stlv.tlvEncodeInt(bufferOs, nTag1, nVal1);
            nRetCode = Stlv.tlvEncodeInt(bufferOs, nTag2, nVal2);
            nRetCode = Stlv.tlvEncodeInt(bufferOs, nTag3, nVal3);
            
            // The length counts one byte more than the string: "12qwaszx" gives 9, padded to 12,
            // plus 4 = 16 bytes.
            nRetCode = Stlv.tlvEncodeStr(bufferOs, nTag4, strVal);
            nRetCode = Stlv.tlvEncodeBin(bufferOs, nTag6, strByte);
            
            // nRetCode is overwritten by each call, so only the last element's size is shown: 16.
            System.out.println("nRetCode:" + nRetCode);
                        
        } catch (IOException e) {
            e.printStackTrace();
        }
        
       
        //TLV 생성된 버퍼
        byte []rByte = bufferOs.toByteArray();      
        // Expected 44 bytes: 3 × 4 for the INT2 words, 16 for the string and 16 for the binary
        // element.
        System.out.println("rByte.length:" + rByte.length); 
        System.out.println("rBufferOs.size:" + bufferOs.size());  
        
        Stlv.printHex( rByte );
        
        ////////////////////////////////////////////////////////////
        //////////////////// 단위 TLV 복호화모듈 /////////////////////   
        ////////////////////////////////////////////////////////////
        try {
            
            // 바이너리 값 복호화 ( STR,LSTR가능 )
            byte []bResult = Stlv.tlvScanBin(rByte, nTag6);
            
            // Prints the 5 bytes the scan found for nTag6.
            Stlv.printHex("srcText", bResult);
      
            // getBinLen(5) = 8 + ((5 + 3) & ~3) = 16, the size this element took in the buffer.
            Stlv.printHex("BinLen", Stlv.getBinLen( bResult.length ));
    
        }catch( StlvException e) {
            System.out.println("====>>>>>");
            e.printStackTrace();
        }
    }
}
