package com.nortevia.xdbe.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Big-endian TLV codec. The tag range alone picks the layout. INT3 and INT2 pack tag and value
 * into one 4-byte word. STR puts a 16-bit length in that word. INT4 and LSTR write a tag word with
 * the top bit set, followed by a 4-byte value or length. Data is zero-padded to a multiple of 4
 * bytes.
 */
public class Stlv
{
    /**
     * Encoders return these codes as negative results; scanners throw them inside StlvException.
     */
    private static final int TLV_SUCCESS = 1;
    
    private static final int TLV_ERR_ENCODE         = -100;
    private static final int TLV_ERR_DECODE         = -110;
    private static final int TLV_ERR_OVERFLOW       = -120;
    private static final int TLV_ERR_UNDERRUN       = -130;
    private static final int TLV_ERR_UNDEFINED      = -190;
    private static final int TLV_ERR_OVERTAG        = -210;
    private static final int TLV_ERR_OVERLEN        = -220;
    private static final int TLV_ERR_OVERVAL        = -230;
        
    /**
     * The ranges ascend without overlap, and tlvEncode relies on that when it picks a layout by
     * successive <= tests.
     */
    private static final int TLV_TAGMIN_INT3   = 0x00000001;
    private static final int TLV_TAGMAX_INT3   = 0x0000007F;
    private static final int TLV_TAGMIN_INT2   = 0x00008000;
    private static final int TLV_TAGMAX_INT2   = 0x00009FFF;
    private static final int TLV_TAGMIN_STR    = 0x0000A000;
    private static final int TLV_TAGMAX_STR    = 0x0000BFFF;
    private static final int TLV_TAGMIN_INT4   = 0x40000000;
    private static final int TLV_TAGMAX_INT4   = 0x4FFFFFFF;
    private static final int TLV_TAGMIN_LSTR   = 0x50000000;
    private static final int TLV_TAGMAX_LSTR   = 0x5FFFFFFF;

    private static final int TLV_LENMAX_STR    = 0x0000FFFF;
    private static final int TLV_LENMAX_LSTR   = 0x7FFFFFFF;
    
    /**
     * Maxima equal the bits left in the header word beside the tag: 24 bits under INT3's 8-bit
     * tag, 16 under INT2's 16-bit tag.
     */
    private static final int TLV_VALMAX_INT3   = 0x00FFFFFF;
    private static final int TLV_VALMAX_INT2   = 0x0000FFFF;
    private static final long TLV_VALMAX_INT4  = 0xFFFFFFFFL;
       
    /**
     * 정수형 TLV 생성
     * <pre>
     * TAG 값은 INT3, INT2, INT4에 속하는 값만을 사용 할 수 있다.
     * TAG가 INT3일 경우 3바이트 길이의 VALUE만 생성 한다.
     * TAG가 INT2일 경우 2바이트 길이의 VALUE만 생성 한다.
     * </pre>
     * @param fs OutputStream
     * @param tag INT. int type tag
     * @param value int value
     * @return 결과 양수:생성된 버퍼의 길이, 음수:에러코드
     * @throws IOException
     */
    public static int tlvEncodeInt(OutputStream fs, int tag, int value) throws IOException
    {
        // A tag outside the integer ranges returns TLV_ERR_UNDEFINED before anything is written.
        if(tag >= TLV_TAGMIN_INT3 && tag <= TLV_TAGMAX_INT3 ||
            tag >= TLV_TAGMIN_INT2 && tag <= TLV_TAGMAX_INT2 ||
            tag >= TLV_TAGMIN_INT4 && tag <= TLV_TAGMAX_INT4)
            return tlvEncode(fs, getUINT(tag), value, null, false);
        else
            return TLV_ERR_UNDEFINED;
    }
    
    /**
     * 정수형 TLV 생성
     * <pre>
     * TAG 값은 INT3, INT2, INT4에 속하는 값만을 사용 할 수 있다.
     * TAG가 INT3일 경우 3바이트 길이의 VALUE만 생성 한다.
     * TAG가 INT2일 경우 2바이트 길이의 VALUE만 생성 한다.
     * </pre>
     * @param fs OutputStream
     * @param tag LONG. long type tag.
     * @param value long value
     * @return 결과 양수:생성된 버퍼의 길이, 음수:에러코드
     * @throws IOException
     */
    public static int tlvEncodeInt(OutputStream fs, long tag, int value) throws IOException
    {
        if(tag >= TLV_TAGMIN_INT3 && tag <= TLV_TAGMAX_INT3 ||
                tag >= TLV_TAGMIN_INT2 && tag <= TLV_TAGMAX_INT2 ||
                tag >= TLV_TAGMIN_INT4 && tag <= TLV_TAGMAX_INT4)
            return tlvEncode(fs, tag, value, null, false);
        else
            return TLV_ERR_UNDEFINED;
    }
    
    /**
     *  문자열형 TLV 생성
     * <pre>
     * TAG 값은 STR, LSTR에 속하는 값만을 사용할 수 있다.
     * TAG가 STR일 경우 2바이트 길이의 VALUE를 생성 할 수 있다.
     * 실제 VALUE 길이 = ( 4 + strlen + 1 + 3 & ~3 )
     * VALUE 길이는 실제 문자열의 길이만큼 지정한다.
     * </pre>
     * @param fs OutputStream
     * @param tag INT. int type tag
     * @param value value String value
     * @return 결과 양수:생성된 버퍼의 길이, 음수:에러코드
     * @throws IOException
     */
    public static int tlvEncodeStr(OutputStream fs, int tag, String value) throws IOException
    {
        // getBytes() uses the platform default charset, as does new String(byte[]) in tlvDecode,
        // so both ends must share it. A null value throws NullPointerException.
        if(tag >= TLV_TAGMIN_STR && tag <= TLV_TAGMAX_STR || 
            tag >= TLV_TAGMIN_LSTR && tag <= TLV_TAGMAX_LSTR)
            return tlvEncode(fs, getUINT(tag), 0, value.getBytes(), true);
        else 
            return TLV_ERR_UNDEFINED;        
    }
    
    /**
     *  문자열형 TLV 생성
     * <pre>
     * TAG 값은 STR, LSTR에 속하는 값만을 사용할 수 있다.
     * TAG가 STR일 경우 2바이트 길이의 VALUE를 생성 할 수 있다.
     * 실제 VALUE 길이 = ( 4 + strlen + 1 + 3 & ~3) 
     * VALUE 길이는 실제 문자열의 길이만큼 지정한다.
     * </pre>
     * @param fs OutputStream.  
     * @param tag Long. long type tag.
     * @param value String value
     * @return 결과 양수:생성된 버퍼의 길이, 음수:에러코드   
     * @throws IOException
     */
    public static int tlvEncodeStr(OutputStream fs, long tag, String value) throws IOException
    {
        if(tag >= TLV_TAGMIN_STR && tag <= TLV_TAGMAX_STR ||
                tag >= TLV_TAGMIN_LSTR && tag <= TLV_TAGMAX_LSTR)
            return tlvEncode(fs, tag, 0, value.getBytes(), true);
        else 
            return TLV_ERR_UNDEFINED;         
    }

    /**
     * Binary TLV 생성
     * <pre>
     * 실제 VALUE 길이 = ( 4 + value.length + 3 & ~3 ), LSTR에서는 ( 8 + value.length + 3 & ~3 )
     * VALUE 길이는 실제 바이너리 데이터의 길이만큼 지정하면 내부적으로  실제 VALUE 길이를 계산하여 생성한다.
     * 예 - 사용자가 value 길이를 5(바이트) 지정하면 실제 생성되는 VALUE 길이는 내부적으로 아래와 같이 계산되어 생성된다.
     * value vlaue length = 4 + 5 + 3 & ~3 = 12
     * isStrType 항상 false로 사용한다.
     * TAG 값은 STR, LSTR에 속하는 값만을 사용할 수 있다.
     * TAG가 STR일 경우 2바이트 길이의 Binary VALUE를 생성 할 수 있다.
     * TAG가 LSTR일 경우 4바이트 길이의 Binary VALUE를 생성 할 수 있다.
     * </pre>
     * @param fs OutputStream.  
     * @param tag INT. int type tag.
     * @param value byte[] value
     * @return 결과 양수:생성된 버퍼의 길이, 음수:에러코드  
     * @throws IOException
     */
    public static int tlvEncodeBin(OutputStream fs, int tag, byte[] value) throws IOException
    {
        // With isStrType false no terminator byte is counted, so the length field equals
        // value.length.
        if(tag >= TLV_TAGMIN_STR && tag <= TLV_TAGMAX_STR || 
            tag >= TLV_TAGMIN_LSTR && tag <= TLV_TAGMAX_LSTR)
            return tlvEncode(fs, getUINT(tag), 0, value, false);
        else
            return TLV_ERR_UNDEFINED;
    }
    
    /**
     * Binary TLV 생성
     * <pre>
     * 실제 VALUE 길이 = ( 4 + value.length + 3 & ~3 ), LSTR에서는 ( 8 + value.length + 3 & ~3 )
     * VALUE 길이는 실제 바이너리 데이터의 길이만큼 지정하면 내부적으로  실제 VALUE 길이를 계산하여 생성한다.
     * 예 - 사용자가 value 길이를 5(바이트) 지정하면 실제 생성되는 VALUE 길이는 내부적으로 아래와 같이 계산되어 생성된다. 
     * value vlaue length = 4 + 5 + 3 & ~3 = 12
     * isStrType 항상 false로 사용한다.
     * TAG 값은 STR, LSTR에 속하는 값만을 사용할 수 있다.
     * TAG가 STR일 경우 2바이트 길이의 Binary VALUE를 생성 할 수 있다.
     * TAG가 LSTR일 경우 4바이트 길이의 Binary VALUE를 생성 할 수 있다.
     * </pre>     
     * @param fs OutputStream.  
     * @param tag Long. long type tag.
     * @param value byte[] value
     * @return 결과 양수:생성된 버퍼의 길이, 음수:에러코드    
     * @throws IOException
     */
    public static int tlvEncodeBin(OutputStream fs, long tag, byte[] value) throws IOException
    {
        if(tag >= TLV_TAGMIN_STR && tag <= TLV_TAGMAX_STR ||
                tag >= TLV_TAGMIN_LSTR && tag <= TLV_TAGMAX_LSTR)
            return tlvEncode(fs, tag, 0, value, false);
        else
            return TLV_ERR_UNDEFINED;        
    }
    
    /**
     * TLV 데이터 생성
     */
    private static int tlvEncode(OutputStream fs, long tag, int value, byte[] svalue, boolean isStrType) 
        throws IOException
    {
        int tagline = 0;
        int valline = 0;        
        int dataLen = 0;
                
        // TAG type이 STR, LSTR 아닐 경우에는 정수생성
        if(svalue != null)
        {
            // One extra byte is counted for strings; it stays zero in the allocated buffer and
            // acts as a terminator. "12qwaszx" gives a length of 9.
            if(isStrType)
                dataLen = svalue.length + 1;
            else
                dataLen = svalue.length;
        }
        
        // INT3, INT2, INT4 TLV 생성        
        if(tag <= TLV_TAGMAX_INT3)
        {
            // Checked before any write, so an error return leaves the stream untouched. Tag 0x05
            // with value 0x30 gives the word 0x05000030.
            if(value > TLV_VALMAX_INT3 || value < 0)
                return TLV_ERR_OVERVAL;
            tagline  = (int)tag << 24;
            tagline += value;
            fs.write(intToByteArr(tagline));
            fs.flush();             
            return 4;
        }else if(tag <= TLV_TAGMAX_INT2)
        {
            if(value > TLV_VALMAX_INT2 || value < 0)
                return TLV_ERR_OVERVAL;         
            // Tag 0x87DA with value 48 gives the word 0x87DA0030.
            tagline  = (int)tag << 16;
            tagline += value;
            fs.write(intToByteArr(tagline));
            fs.flush();             
            return 4;
        }
        // STR TLV 생성
        else if(tag <= TLV_TAGMAX_STR)
        {
            int vline = dataLen;
            if(dataLen > TLV_LENMAX_STR)
                return TLV_ERR_OVERLEN;         
            // The header holds the unpadded length, but the data is padded: 9 bytes gives 4 + 12 =
            // 16. tlvScan rounds the same way to step over the element.
            int nTotalLen       = 4 + ((vline + 3) & ~3);
            tagline             = (int)tag << 16;
            tagline             += vline;

            // ByteBuffer.allocate zero-fills, so both the padding and the string terminator are
            // zero bytes.
            ByteBuffer buff = ByteBuffer.allocate(nTotalLen);
            buff.put(intToByteArr(tagline));
            buff.put(svalue);
            fs.write(buff.array());
            fs.flush();             
            return nTotalLen;
        }
        // INT4 TLV 생성
        else if(tag <= TLV_TAGMAX_INT4)
        {
            // The top bit maps 0x40000000..0x4FFFFFFF to words 0xC0000000..0xCFFFFFFF, which
            // tlvScan tells apart from the 4-byte layouts. The value follows as its own word, so
            // all 32 bits are usable.
            tagline = (int)tag | 0x80000000;
            fs.write(intToByteArr(tagline));
            fs.write(intToByteArr(value));
            fs.flush();             
            return 8;
        }
        // LSTR TLV 생성
        else if(tag <= TLV_TAGMAX_LSTR)
        {           
            int vline = dataLen;
            if(vline > TLV_LENMAX_LSTR)
                return TLV_ERR_OVERLEN;         
            // The 8-byte header is the tag word then the length word: 5 bytes gives 8 + 8 = 16,
            // the same as getBinLen(5).
            int nTotalLen = 8 + ((vline + 3) & ~3);
            // Tags 0x50000000..0x5FFFFFFF become words 0xD0000000..0xDFFFFFFF.
            tagline = (int)tag | 0x80000000;

            ByteBuffer buff = ByteBuffer.allocate(nTotalLen);
            buff.put(intToByteArr(tagline));
            buff.put(intToByteArr(vline));
            buff.put(svalue);
            fs.write(buff.array());
            fs.flush();
            return nTotalLen;
        }
        else
            return TLV_ERR_UNDEFINED;
    }

    /**
     * 정수형 TLV 복호화
     * @param rByte 전체 TLV buffer 
     * @param tag INT type tag
     * @return int tag에 해당하는 value 값을 찾아 리턴.
     * @throws StlvException
     */
    public static int tlvScanInt(byte[] rByte, int tag) throws StlvException 
    {
        if(tag >= TLV_TAGMIN_INT3 && tag <= TLV_TAGMAX_INT3 || 
                tag >= TLV_TAGMIN_INT2 && tag <= TLV_TAGMAX_INT2 || 
                tag >= TLV_TAGMIN_INT4 && tag <= TLV_TAGMAX_INT4){
            return (Integer)tlvScan(rByte, getUINT(tag), false);   
        }else{
            throw new StlvException(TLV_ERR_UNDEFINED,"STLV TLV_ScanInt Error:" + TLV_ERR_UNDEFINED);
        }
    }
    
    /**
     * 정수형 TLV 복호화
     * @param rByte 전체 TLV buffer
     * @param tag Long type tag
     * @return int tag에 해당하는 value 값을 찾아 리턴.
     * @throws StlvException
     */
    public static int tlvScanInt(byte[] rByte, long tag) throws StlvException
    {
        if(tag >= TLV_TAGMIN_INT3 && tag <= TLV_TAGMAX_INT3 || 
                tag >= TLV_TAGMIN_INT2 && tag <= TLV_TAGMAX_INT2 || 
                tag >= TLV_TAGMIN_INT4 && tag <= TLV_TAGMAX_INT4){
            return (Integer)tlvScan(rByte, tag, false);
        }else{
            throw new StlvException(TLV_ERR_UNDEFINED,"STLV TLV_ScanInt Error:" + TLV_ERR_UNDEFINED);
        }
    }
    
    /**
     * 문자형 TLV 복호화
     * @param rByte 전체 TLV buffer
     * @param tag INT type tag
     * @return tag에 해당하는 문자열 value를 찾아 리턴.
     * @throws StlvException
     */
    public static String tlvScanStr(byte[] rByte, int tag) throws StlvException
    {
        if(tag >= TLV_TAGMIN_STR && tag <= TLV_TAGMAX_STR || 
            tag >= TLV_TAGMIN_LSTR && tag <= TLV_TAGMAX_LSTR){       
            return (String)tlvScan(rByte, getUINT(tag), true);
        }else{
            throw new StlvException(TLV_ERR_UNDEFINED,"STLV TLV_ScanStr Error:" + TLV_ERR_UNDEFINED);
        }
    }
    
    /**
     * 문자형 TLV 복호화
     * @param rByte 전체 TLV buffer
     * @param tag Long type tag
     * @return tag에 해당하는 문자열 value를 찾아 리턴. 
     * @throws StlvException
     */
    public static String tlvScanStr(byte[] rByte, long tag) throws StlvException
    {
        if(tag >= TLV_TAGMIN_STR && tag <= TLV_TAGMAX_STR || 
                tag >= TLV_TAGMIN_LSTR && tag <= TLV_TAGMAX_LSTR){       
            return (String)tlvScan(rByte, tag, true);
        }else{
            throw new StlvException(TLV_ERR_UNDEFINED,"STLV TLV_ScanStr Error:" + TLV_ERR_UNDEFINED);
        }
    }  

    /**
     * 바이너리형 TLV 복호화
     * @param rByte 전체 TLV buffer
     * @param tag INT type tag
     * @return tag에 해당하는 byte[] value를 찾아 리턴.
     * @throws StlvException
     */
    public static byte[] tlvScanBin(byte[] rByte, int tag) throws StlvException
    {
        if(tag >= TLV_TAGMIN_STR && tag <= TLV_TAGMAX_STR ||
            tag >= TLV_TAGMIN_LSTR && tag <= TLV_TAGMAX_LSTR){       
            ByteBuffer buff = (ByteBuffer)tlvScan(rByte, getUINT(tag), false);
            return buff.array();
        }else{
            throw new StlvException(TLV_ERR_UNDEFINED,"STLV TLV_ScanBin Error:" + TLV_ERR_UNDEFINED);
        }
    }
    
    /**
     * 바이너리형 TLV 복호화
     * @param rByte 전체 TLV buffer
     * @param tag Long type tag
     * @return tag에 해당하는 byte[] value를 찾아 리턴.
     * @throws StlvException
     */
    public static byte[] tlvScanBin(byte[] rByte, long tag) throws StlvException
    {
        if(tag >= TLV_TAGMIN_STR && tag <= TLV_TAGMAX_STR ||
                tag >= TLV_TAGMIN_LSTR && tag <= TLV_TAGMAX_LSTR){       
            ByteBuffer buff = (ByteBuffer)tlvScan(rByte, tag, false);
            return buff.array();
        }else{
            throw new StlvException(TLV_ERR_UNDEFINED,"STLV TLV_ScanBin Error:" + TLV_ERR_UNDEFINED);
        }
    }
    
    /**
     * TLV 복호화
     */
    private static Object tlvScan(byte[] rByte, long tag, boolean isStrType) throws StlvException
    {
        // Walks elements from the start until one's tag equals tag, then decodes from there. The
        // first match wins, so a later duplicate is never read. An absent tag runs the buffer down
        // to 0 bytes and ends as TLV_ERR_UNDERRUN from tlvDecode; there is no separate not-found
        // code. Each skip copies the remainder into a new array.
        long length = 0;
        long tagline = 0;
        int nBufLen = rByte.length;
        byte newByte[] = rByte;
        
        while( true )
        {
            if(nBufLen < 4)
                throw new StlvException(TLV_ERR_UNDERRUN, "STLV TLV_Scan Error:" + TLV_ERR_UNDERRUN);
            
            // 태그 종류는 첫 4바이트의 상위 비트 경계값으로 구분한다
            tagline = getUINT(byteArrToInt(cutByteArr(newByte,0,4)));
            if(tagline <= 0x7FFFFFFFL)
            {
                length = 4;
                // INT3 tag sits in the top byte.
                tagline = tagline >> 24;
            }
            else if(tagline <= 0x9FFFFFFFL)
            {
                length = 4;
                tagline = tagline >> 16;
            }
            else if(tagline <= 0xBFFFFFFFL)
            {
                // The element length is the header plus the 16-bit length field, rounded to 4: a
                // field of 9 gives 13, then 16.
                length = 4 + (tagline & 0xffff);
                length = ((length + 3) & ~3);
                tagline = tagline >> 16;
            }
            else if(tagline <= 0xCFFFFFFFL)
            {
                if(nBufLen < 8)
                    throw new StlvException(TLV_ERR_UNDERRUN, "STLV TLV_Scan TLV_TAG_INT4 Error:" + TLV_ERR_UNDERRUN);
                length = 8;
                // Clearing the top bit restores the tag as the encoder received it, so it can
                // equal the requested tag.
                tagline &= 0x7FFFFFFF;
            }
            else if(tagline <= 0xDFFFFFFFL)
            {
                if(nBufLen < 8)
                    throw new StlvException(TLV_ERR_UNDERRUN, "STLV TLV_Scan TLV_TAG_LSTR Error:" + TLV_ERR_UNDERRUN);
                // The length word is masked to 31 bits, matching TLV_LENMAX_LSTR.
                int val = byteArrToInt(cutByteArr(newByte,4,4)) & 0x7FFFFFFF;
                length = 8 + val;
                length = ((length + 3) & ~3);
                tagline &= 0x7FFFFFFF;
            }
            else
                throw new StlvException(TLV_ERR_UNDEFINED, "STLV TLV_Scan Error:" + TLV_ERR_UNDEFINED);
                        
            if(tag != tagline)
            {
                // A length running past the buffer end throws instead of reading beyond it.
                if(length > nBufLen)
                    throw new StlvException(TLV_ERR_UNDERRUN, "STLV TLV_Scan Error:" + TLV_ERR_UNDERRUN);
                newByte = cutByteArr(newByte,(int)length,nBufLen - (int)length);
                nBufLen -= length;
                if(nBufLen > 0)
                    continue;
            }
            return tlvDecode(newByte, isStrType);
        }
    }
    
    /**
     * TLV Decord 수행후 리턴값을 정수, 문자열, 바이너리로 형변환 함수
     */
    private static Object tlvDecode(byte[] rByte, boolean isStrType) throws StlvException
    {
        // Decodes the element at the start of rByte. It returns Integer for INT3, INT2 and INT4,
        // String for STR and LSTR when isStrType is set, else ByteBuffer, and null for an
        // unmatched header word. Callers cast to the type their scan implies.
        long nTagline = 0;
        int nBufLen = 0;
        
        nBufLen = rByte.length;
        if(nBufLen < 4 )
            throw new StlvException(TLV_ERR_UNDERRUN,"STLV TLV_Decode Error:" + TLV_ERR_UNDERRUN);
        nTagline = getUINT(byteArrToInt(cutByteArr(rByte,0,4)));
        // INT3 value is the low 24 bits, INT2 the low 16.
        if(nTagline <= 0x7FFFFFFFL)
            return new Integer((int)(nTagline & 0x00FFFFFF));
        
        if(nTagline <= 0x9FFFFFFFL)
            return new Integer((int)(nTagline & 0x0000FFFF));
      
        if(nTagline <= 0xBFFFFFFFL)
        {
            int vallen = (int)(nTagline & 0x0000FFFF);
            // Drops the terminator byte. An empty string was encoded with length 1 and decodes to
            // "". A length of 0 read as a string becomes -1 and is rejected below.
            if(isStrType)
                vallen--;                    
            if(vallen < 0 || vallen > nBufLen - 4)
                throw new StlvException(TLV_ERR_UNDERRUN,"STLV TLV_Decode TLV_TAG_STR Error:" + TLV_ERR_UNDERRUN);
            byte temp[] = cutByteArr(rByte,4,vallen);
            if(isStrType)
                return (new String(temp));
            return ByteBuffer.wrap(temp);
        }

        if(nTagline <= 0xCFFFFFFFL)
        {
            if(nBufLen < 8)
                throw new StlvException(TLV_ERR_UNDERRUN,"STLV TLV_Decode TLV_TAG_INT4 Error:" + TLV_ERR_UNDERRUN);
            byte temp[]=cutByteArr(rByte,4,4);
            // Returned as a signed int, so stored values above 0x7FFFFFFF come back negative.
            return new Integer(byteArrToInt(temp));
        }
       
        if(nTagline <= 0xDFFFFFFFL)
        {
            if(nBufLen < 8)
                throw new StlvException(TLV_ERR_UNDERRUN,"STLV TLV_Decode TLV_TAG_LSTR Error:" + TLV_ERR_UNDERRUN);
            int nvallen  = byteArrToInt(cutByteArr(rByte,4,4)) & 0x7FFFFFFF;
            if(isStrType)
                nvallen--; 
            if(nvallen < 0 || nvallen > nBufLen - 8)
                throw new StlvException(TLV_ERR_UNDERRUN,"STLV TLV_Decode TLV_TAG_LSTR Error:" + TLV_ERR_UNDERRUN);
            // Only nvallen bytes are copied, so padding never reaches tlvScanBin's array().
            if(isStrType)
                return (new String(cutByteArr(rByte,8,nvallen)));
            return ByteBuffer.wrap(cutByteArr(rByte,8,nvallen));
        }
        return null;                        
    }
    
    /**
     * Binary 길이 함수 
     * @param len 바이너리 길이
     * @return 파라금 length를 Binary TLV길이로 변환함.
     */
    public static int getBinLen(int len)
    {
        // Total size of an LSTR element (8-byte header plus padded data): 5 gives 16. STR elements
        // have a 4-byte header instead.
        return 8 + ((len + 3) & ~3);
    }
    
    /**
     * int로 형변환 -> unsigned int 변환함수
     */
    private static long getUINT(int value)
    {
        // Reads the int's 32 bits as unsigned: header 0xD000091A, negative as an int, becomes
        // 3489663258. Without this, every header with the top bit set would compare below
        // 0x7F000000L in tlvScan.
        return (long)value & 0x00000000FFFFFFFFL;
    }
      
    /**
     * byte[]범위의 byte[] 리턴
     */
    public static byte[] cutByteArr(byte [] src, int offset, int length)
    {
        // Always returns a new array of exactly length bytes. An offset plus length past the end
        // of src throws IndexOutOfBoundsException.
        ByteBuffer record= ByteBuffer.allocate(length);
        record.put(src,offset,length);
        return record.array();
    }
    
    /**
     * byte[]를 int로 형변환
     */
    private static int byteArrToInt(byte [] barr)
    {
        // ByteBuffer defaults to big-endian, so the first byte is the most significant and the tag
        // occupies the leading bytes. barr needs at least 4 bytes.
        return ByteBuffer.wrap(barr).getInt();
    }
    
    /**
     * int를 byte[] 형변환
     */
    private static byte [] intToByteArr(int val)
    {
        // Big-endian like byteArrToInt, so the two round-trip.
        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.putInt(val);
        return buff.array();
    }
        
    /**
     * Debug tool
     * 16진수 출력 함수
     */
    public static void printHex(String title, String text)
    {
        System.out.println("[" + title + "] " + text + "값");
        printHex(text.getBytes());
    }
   
    /**
     * Debug tool
     */
    public static void printHex(String title, int value)
    {
        System.out.println("[" + title + "] " + value + "값");
        printHex(intToByteArr(value));
    }
    
    /**
     * Debug tool
     */
    public static void printHex(String title, byte[]buffer)
    {
        System.out.println("[" + title + "] " +buffer.length + "바이트");
        printHex(buffer);
    }
    
    /**
     * Debug tool
     */
    public static void printHex(byte[]buffer)
    {
        int lines = buffer.length/16;
        for( int line = 0; line <= lines; line++ ) 
        { 
            StringBuffer out = new StringBuffer(83); 
            // bufferline binary data
            int line_size = Math.min( 16, buffer.length - line * 16 ); 
          
            for( int i = 0; i < line_size; i++ )
            { 
                // The byte is sign-extended by the shift; & 0x0F keeps only the high nibble.
                char ch = Character.forDigit( (buffer[line*16+i] >> 4) & 0x0F, 16 ); 
                out.append( Character.toUpperCase( ch ) ); 
                ch = Character.forDigit( buffer[line * 16 + i] & 0x0F, 16);
                out.append( Character.toUpperCase( ch ) ); 
                out.append( ':' ); 
            } 

            // Three spaces per missing byte (the width of "AB:") plus one more, so the character
            // column lines up: a 5-byte line gets 12.
            for( int i = line_size; i <= 16 ; i++ ) 
                out.append( "   " ); 

            for( int i = 0; i < line_size ; i++ ) 
            { 
                // Control characters print as '.'.
                if( Character.isISOControl( (char)buffer[line * 16 + i] ) ) 
                    out.append( '.' ); 
                else 
                    out.append( (char)buffer[line * 16 + i] ); 
            } 
            System.out.println( out ); 
        }
    }      
}
