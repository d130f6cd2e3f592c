/*
 * Defines the numeric codes for a tag-length-value request and response protocol: tag IDs,
 * command, mode and authentication codes, cipher, mode, padding and MAC algorithm IDs, bit masks
 * for the first byte of the data and key formats, header sizes and error codes. The nested
 * Xdsp_Type holds most of the plain codes, and the outer class holds the tag IDs, the TLV tag
 * bases and a few codes that repeat inner values in hex. Each tag ID is a type base from the TLV
 * section ORed with a small offset, so the tag's type can be read back from its high bits. The
 * class holds no state and has no methods.
 */
package com.nortevia.xdbe.util;

/**
 * Holds only static final fields, so every value is a compile-time constant and is inlined into
 * any class that reads it.
 */
public class Constants {

	/**
	 * Although this is an inner class and not a static nested one, its fields are compile-time
	 * constants, so callers read them as Constants.Xdsp_Type.NAME without any instance.
	 */
	public class Xdsp_Type {
		/** 일반 상수 */
		// T: Boolean
		// L: 4
		public final static int XDSP_TRUE                       = 1;
		public final static int XDSP_FALSE                      = 0;

		public final static int XDSP_CONST_BIN_TAGLEN_SIZE      = 8;

		/** Data Format Header Size */
		public final static int XDSP_CONST_DF_HEADER_SIZE       = 4;
		/** Key Format Header Size */
		public final static int XDSP_CONST_KF_HEADER_SIZE       = 10;


		/** Data Format Opcode (1st byte) */
		public final static int XDSP_CONST_DF_OPCODE1           = 0x00;
		/**
		 * These four values are the four settings of the top two bits of a byte, so masking with
		 * XDSP_CONST_DF_MASK_OPCODE gives back exactly one of them.
		 */
		public final static int XDSP_CONST_DF_OPCODE2           = 0x40;
		public final static int XDSP_CONST_DF_OPCODE3           = 0x80;
		public final static int XDSP_CONST_DF_OPCODE4           = 0xC0;

		/** Opcode1 (DF) */
		public final static int XDSP_CONST_DF_OPCODE1_IV        = 0x20;
		/**
		 * These are single-bit flags below the two opcode bits, so they can be ORed onto an opcode
		 * value without changing the bits that XDSP_CONST_DF_MASK_OPCODE selects.
		 */
		public final static int XDSP_CONST_DF_OPCODE1_MAC       = 0x10;

		/** Key Format Opcode (1st byte) */
		public final static int XDSP_CONST_KF_OPCODE1           = 0x00;
		/**
		 * These have the same numeric values as the data format opcodes, so a value alone does not
		 * show which format it came from.
		 */
		public final static int XDSP_CONST_KF_OPCODE2           = 0x40;
		public final static int XDSP_CONST_KF_OPCODE3           = 0x80;
		public final static int XDSP_CONST_KF_OPCODE4           = 0xC0;

		/** Opcode1 (KF) */
		public final static int XDSP_CONST_KF_OPCODE1_SET_DF_ENCODING   = 0x20;
		public final static int XDSP_CONST_KF_OPCODE1_SET_RANDOM_IV     = 0x10;

		/** CSP MAC Alg. ID */
		public final static int XDSP_CONST_MAC_ALGID_NONE               = 0x0;
		/**
		 * These IDs run from 0x0 to 0x8, so all of them fit in the four bits kept by
		 * XDSP_CONST_DF_MASK_OPCODE1_MAC_ALGID.
		 */
		public final static int XDSP_CONST_MAC_ALGID_MD5                = 0x1;
		public final static int XDSP_CONST_MAC_ALGID_SHA1               = 0x2;
		public final static int XDSP_CONST_MAC_ALGID_HAS160             = 0x3;
		public final static int XDSP_CONST_MAC_ALGID_RIPEMD160          = 0x4;
		public final static int XDSP_CONST_MAC_ALGID_CRC32              = 0x5;
		public final static int XDSP_CONST_MAC_ALGID_SHA256             = 0x6;
		public final static int XDSP_CONST_MAC_ALGID_SHA384             = 0x7;
		public final static int XDSP_CONST_MAC_ALGID_SHA512             = 0x8;


		/** CSP CryptoInfo 구성요소 */
		/* CSP CryptoInfo 구성요소 - CipherID */
		public final static int XDSP_CONST_CIPHERID_NONE                = 0x00;
		public final static int XDSP_CONST_CIPHERID_SEED                = 0x01;
		public final static int XDSP_CONST_CIPHERID_TDES                = 0x02;
		public final static int XDSP_CONST_CIPHERID_DES                 = 0x03;
		public final static int XDSP_CONST_CIPHERID_AES                 = 0x04;
		public final static int XDSP_CONST_CIPHERID_RC2                 = 0x05;
		public final static int XDSP_CONST_CIPHERID_RC4                 = 0x06;
		public final static int XDSP_CONST_CIPHERID_RC5                 = 0x07;
		public final static int XDSP_CONST_CIPHERID_BLOWFISH            = 0x08;
		public final static int XDSP_CONST_CIPHERID_CAST128             = 0x09;
		public final static int XDSP_CONST_CIPHERID_AES256              = 0x0A;
		/**
		 * The IDs are not contiguous: 0x0B, 0x0E and 0x10 have no name here.
		 */
		public final static int XDSP_CONST_CIPHERID_ARIA                = 0x0C;
		public final static int XDSP_CONST_CIPHERID_ARIA128             = 0x0D;
		public final static int XDSP_CONST_CIPHERID_ARIA256             = 0x0F;
		/**
		 * Digest IDs share this numbering with the ciphers and differ from the MAC IDs above, so
		 * MD5 is 0x12 here but 0x1 as a MAC ID. The two sets cannot be swapped.
		 */
		public final static int XDSP_CONST_CIPHERID_MD2                 = 0x11;
		public final static int XDSP_CONST_CIPHERID_MD5                 = 0x12;
		public final static int XDSP_CONST_CIPHERID_SHA1                = 0x13;
		public final static int XDSP_CONST_CIPHERID_HAS160              = 0x14;
		public final static int XDSP_CONST_CIPHERID_RIPEMD160           = 0x15;
		public final static int XDSP_CONST_CIPHERID_SHA256              = 0x16;
		public final static int XDSP_CONST_CIPHERID_SHA384              = 0x17;
		public final static int XDSP_CONST_CIPHERID_SHA512              = 0x18;

		/* CSP CryptoInfo 구성요소 - Mode (OP Mode) */
		public final static int XDSP_CONST_MODEID_NONE                  = 0x00;
		/**
		 * Mode and padding IDs reserve 0x00 for none, as the cipher and MAC IDs do.
		 */
		public final static int XDSP_CONST_MODEID_ECB                   = 0x01;
		public final static int XDSP_CONST_MODEID_CBC                   = 0x02;
		public final static int XDSP_CONST_MODEID_CFB                   = 0x03;
		public final static int XDSP_CONST_MODEID_OFB                   = 0x04;

		/* CSP CryptoInfo 구성요소 - PaddingID */
		public final static int XDSP_CONST_PADDINGID_NONE               = 0x00;
		public final static int XDSP_CONST_PADDINGID_NO                 = 0x01;
		public final static int XDSP_CONST_PADDINGID_RFC1423            = 0x02;


		/** Data Format Opcode Mask */
		public final static int XDSP_CONST_DF_MASK_OPCODE               = 0xC0;
		/**
		 * The masks 0xC0, 0x20, 0x10 and 0x0F do not overlap and together cover all eight bits.
		 * For example, 0x65 splits into opcode 0x40, IV bit 0x20, MAC bit 0x00 and algorithm 0x5.
		 */
		public final static int XDSP_CONST_DF_MASK_OPCODE1_IV           = 0x20;
		public final static int XDSP_CONST_DF_MASK_OPCODE1_MAC          = 0x10;
		public final static int XDSP_CONST_DF_MASK_OPCODE1_MAC_ALGID    = 0x0F;
		/**
		 * A mask of 0xFF keeps a whole byte, so a length read through it ranges from 0 to 255.
		 */
		public final static int XDSP_CONST_DF_MASK_OPCODE1_IV_LEN       = 0xFF;
		public final static int XDSP_CONST_DF_MASK_OPCODE1_MAC_LEN      = 0xFF;
		public final static int XDSP_CONST_DF_MASK_OPCODE1_PARITY       = 0xFF;

		/** Key Format Opcode Mask */
		public final static int XDSP_CONST_KF_MASK_OPCODE               = 0xC0;
		/**
		 * The DF-encoding and random-IV flags use the same bits as the data format's IV and MAC
		 * flags, 0x20 and 0x10.
		 */
		public final static int XDSP_CONST_KF_MASK_OPCODE1_DF_ENCODING  = 0x20;
		public final static int XDSP_CONST_KF_MASK_OPCODE1_RANDOM_IV    = 0x10;
		public final static int XDSP_CONST_KF_MASK_OPCODE1_IV_LEN       = 0xFF;
		/**
		 * A mask of 0x7F keeps the low seven bits, so IDs up to 127 pass. The largest ID defined
		 * above is 0x18.
		 */
		public final static int XDSP_CONST_KF_MASK_OPCODE1_ENC_ALGID    = 0x7F;
		public final static int XDSP_CONST_KF_MASK_OPCODE1_OP_MODE      = 0x7F;
		public final static int XDSP_CONST_KF_MASK_OPCODE1_PD_MODE      = 0x7F;
		public final static int XDSP_CONST_KF_MASK_OPCODE1_MAC_ALGID    = 0x7F;
		public final static int XDSP_CONST_KF_MASK_OPCODE1_PARITY       = 0xFF;


		/** 기타 상수 */
		public final static int XDSP_CONST_TYPE_DBMS                    = 10;
		/**
		 * These category codes step by 10, and each is a separate value from the codes listed in
		 * the groups below.
		 */
		public final static int XDSP_CONST_TYPE_AUTH_TYPE               = 20;
		public final static int XDSP_CONST_TYPE_MESSAGE_TYPE            = 30;
		public final static int XDSP_CONST_TYPE_COMMAND                 = 40;
		public final static int XDSP_CONST_TYPE_MODE                    = 50;

		/** DBMS Type */
		public final static int XDSP_CONST_DBMS_TYPE_NONE               = 0;
		/**
		 * Each group below uses 0 for none and steps by 10.
		 */
		public final static int XDSP_CONST_DBMS_TYPE_ORACLE             = 10;
		public final static int XDSP_CONST_DBMS_TYPE_SYBASE             = 20;
		public final static int XDSP_CONST_DBMS_TYPE_MSSQL              = 30;
		public final static int XDSP_CONST_DBMS_TYPE_INFORMIX           = 40;
		public final static int XDSP_CONST_DBMS_TYPE_DB2                = 50;

		/** Authentication Type */
		public final static int XDSP_CONST_AUTH_TYPE_NONE               = 0;
		/**
		 * The outer class repeats these values in hex: 0x14, 0x1E, 0x28, 0x32 and 0x3C are 20, 30,
		 * 40, 50 and 60. Anonymous has no outer copy.
		 */
		public final static int XDSP_CONST_AUTH_TYPE_ANONYMOUS          = 10;
		public final static int XDSP_CONST_AUTH_TYPE_PLAIN_PASSWORD     = 20;
		public final static int XDSP_CONST_AUTH_TYPE_DIGEST_PASSWORD    = 30;
		public final static int XDSP_CONST_AUTH_TYPE_SYMM_ENC_PASSWORD  = 40;
		public final static int XDSP_CONST_AUTH_TYPE_ASYM_ENC_PASSWORD  = 50;
		public final static int XDSP_CONST_AUTH_TYPE_ORACLE_PASSWORD    = 60;

		/** Message Type */
		public final static int XDSP_CONST_MESSAGE_TYPE_NONE            = 0;
		public final static int XDSP_CONST_MESSAGE_TYPE_REQ             = 10;
		public final static int XDSP_CONST_MESSAGE_TYPE_REP             = 20;

		/** Command */
		public final static int XDSP_CONST_COMMAND_NONE                     = 0;
		/**
		 * The numbering is not in order of declaration. Each base command leaves room for related
		 * codes one above it.
		 */
		public final static int XDSP_CONST_COMMAND_ENCRYPT                  = 10;
		public final static int XDSP_CONST_COMMAND_DECRYPT                  = 20;
		public final static int XDSP_CONST_COMMAND_GETKEY                   = 40;
		public final static int XDSP_CONST_COMMAND_GETKEY_SYNC              = 41;
		public final static int XDSP_CONST_COMMAND_ACCESS                   = 60;
		public final static int XDSP_CONST_COMMAND_MASKING                  = 70;
		public final static int XDSP_CONST_COMMAND_MIGRATION_ENCRYPT        = 110;
		public final static int XDSP_CONST_COMMAND_MIGRATION_DECRYPT        = 120;
		/**
		 * Three of these are their base command plus one: ENCRYPT 10 gives 11, DECRYPT 20 gives 21
		 * and MASKING 70 gives 71. GETKEY_SYNC is likewise GETKEY 40 plus 1.
		 */
		public final static int XDSP_CONST_COMMAND_ENCRYPT64                = 11;
		public final static int XDSP_CONST_COMMAND_DECRYPT64                = 21;
		public final static int XDSP_CONST_COMMAND_MASKING64                = 71;
		public final static int XDSP_CONST_COMMAND_COMPENCRYPT64            = 31;
		public final static int XDSP_CONST_COMMAND_COMPDECRYPT64            = 51;

		/** Mode */
		public final static int XDSP_CONST_MODE_NONE                        = 0;
		/**
		 * Both values are 1, so ANDing a mode with the mask is nonzero exactly when the migration
		 * bit is set.
		 */
		public final static int XDSP_CONST_MODE_MIGRATION                   = 0x1;
		public final static int XDSP_CONST_MODE_MASK_MIGRATION              = 0x01;

	}

	/* TagID */

	/** Request Header Tag ID */
	public static final int XDSP_TAG_REQ_VERSION                            = (Constants.XDSP_TLV_TAGMIN_INT2 | 0x7DA);

	/** Enable-Transaction Header Tag ID */
	public static final int XDSP_TAG_AUTH_TYPE                              = (Constants.XDSP_TLV_TAGMIN_INT2 | 0x83E);

	/** Authentication-None Header Tag ID */
	public static final long XDSP_TAG_AUTH_TIME                             = Constants.XDSP_TLV_TAGMIN_INT4 | 0x848;
	/**
	 * An INT4 base is a long, so every tag built from it must be declared long. Here 0x40000000 |
	 * 0x848 gives 0x40000848.
	 */
	public static final long XDSP_TAG_AUTH_ALGID                            = Constants.XDSP_TLV_TAGMIN_INT4 | 0x852;

	/** Authentication-Password Header Tag ID */
	public static final int XDSP_TAG_USER_ID                                = Constants.XDSP_TLV_TAGMIN_STR | 0x85C;
	/**
	 * The offset is below 0x1000 and so misses the base's bits, which makes the OR equal to a sum:
	 * 0xA000 | 0x85C = 0xA85C.
	 */
	public static final int XDSP_TAG_USER_PASSWORD                          = Constants.XDSP_TLV_TAGMIN_STR | 0x866;

	/** Xedt-Request Header Tag ID */
	public static final int XDSP_TAG_COMMAND                                = (Constants.XDSP_TLV_TAGMIN_INT2 | 0x8A2);
	/**
	 * The base is declared further down, yet these initializers read the right value, because a
	 * qualified reference to a compile-time constant is folded at compile time. For example,
	 * 0x8000 | 0x8A2 gives 0x88A2.
	 */
	public static final int XDSP_TAG_MODE                                   = (Constants.XDSP_TLV_TAGMIN_INT2 | 0x8AC);

	/** Crypto-Request Body */
	public static final int XDSP_TAG_CRYPTO_DBMID                           = (Constants.XDSP_TLV_TAGMIN_STR | 0x8B6);
	/** Crypto-Request Body Tag ID for Select "Source Crypto Text"  */
	public static final long XDSP_TAG_CRYPTO_N_SRC_TEXT                     = (Constants.XDSP_TLV_TAGMIN_INT4 | 0x906);
	/**
	 * An LSTR base is a long, so this tag is long as well: 0x50000000 | 0x91A gives 0x5000091A.
	 */
	public static final long XDSP_TAG_CRYPTO_SRC_TEXT                       = (Constants.XDSP_TLV_TAGMIN_LSTR | 0x91A);

	/** Crypto-Wrapped Source Crypto Text Tag ID */
	public static final long XDSP_TAG_CRYPTO_SRC_TEXT_WRAPPER               = (Constants.XDSP_TLV_TAGMIN_LSTR | 0x910);

	/** General-Wrapper Tag ID */
	public static final long XDSP_TAG_GENERAL_WRAPPER                       = (Constants.XDSP_TLV_TAGMIN_LSTR | 0x05445350);

	/** Response Header Tag ID */
	public static final int XDSP_TAG_REP_VERSION                            = (Constants.XDSP_TLV_TAGMIN_INT2 | 0x96A);
	/**
	 * Request and response tags share the same bases and differ only in their offsets, so the
	 * version tags are 0x87DA and 0x896A.
	 */
	public static final long XDSP_TAG_RETURN_CODE                           = (Constants.XDSP_TLV_TAGMIN_INT4 | 0x974);

	/** Crypto-Response Body Tag ID for Select "Destination Crypto Text" */
	public static final long XDSP_TAG_CRYPTO_N_DEST_TEXT                    = (Constants.XDSP_TLV_TAGMIN_INT4 | 0x9CE);
	public static final long XDSP_TAG_CRYPTO_DEST_TEXT_WRAPPER              = (Constants.XDSP_TLV_TAGMIN_LSTR | 0x9D8);
	/**
	 * The wrapper tag and the text tag take separate offsets, 0x9D8 and 0x9E2, under the same LSTR
	 * base.
	 */
	public static final long XDSP_TAG_CRYPTO_DEST_TEXT                      = (Constants.XDSP_TLV_TAGMIN_LSTR | 0x9E2);

	/** Authentication Type */
	public static final int XDSP_CONST_AUTH_TYPE_NONE                   = 0x00;
	/**
	 * These hex values equal the decimal authentication codes in Xdsp_Type, so code using either
	 * set compares equal.
	 */
	public static final int XDSP_CONST_AUTH_TYPE_PLAIN_PASSWORD         = 0x14;
	/* MD5 hashed password */
	public static final int XDSP_CONST_AUTH_TYPE_DIGEST_PASSWORD        = 0x1E;
	public static final int XDSP_CONST_AUTH_TYPE_SYMM_ENC_PASSWORD      = 0x28;
	public static final int XDSP_CONST_AUTH_TYPE_ASYM_ENC_PASSWORD      = 0x32;
	/* Native Protocol Authentication */
	public static final int XDSP_CONST_AUTH_TYPE_ORACLE_PASSWORD        = 0x3C;


	/** ERROR CODE */

	/** XdspPacketManager Error */
	public static final int XDSP_ERR_ENCODE_REQ_CRYPTO_VERSION                      = -1167;
	/**
	 * The error codes are negative and all distinct, so a caller can tell which one was returned.
	 * They are not ordered the way they are declared.
	 */
	public static final int XDSP_ERR_ENCODE_REQ_CRYPTO_COMMAND                      = -1181;
	public static final int XDSP_ERR_ENCODE_REQ_CRYPTO_MODE                         = -1182;
	public static final int XDSP_ERR_ENCODE_REQ_CRYPTO_DBMID                        = -1183;
	public static final int XDSP_ERR_ENCODE_REQ_CRYPTO_SRC_TEXT                     = -1190;
	public static final int XDSP_ERR_ENCODE_REQ_CRYPTO_SRC_TEXT_WRAPPER             = -1187;
	public static final int XDSP_ERR_ENCODE_REQ_CRYPTO_GENERAL_WRAPPER              = -1166;
	public static final int XDSP_ERR_ENCODE_REQ_CRYPTO_AUTH_TIME                    = -1169; //Authentication header error
	public static final int XDSP_ERR_ENCODE_REQ_CRYPTO_AUTH_ALGID                   = -1170;
	public static final int XDSP_ERR_ENCODE_REQ_CRYPTO_USER_ID                      = -1171;
	public static final int XDSP_ERR_ENCODE_REQ_CRYPTO_USER_PASSWORD                = -1172;

	/** TLV Tag ID */
	public static final int XDSP_TLV_TAGMIN_STR                             = 0xA000;
	/**
	 * The LSTR base 0x50000000 contains the INT4 bit 0x40000000, just as the STR base 0xA000
	 * contains the INT2 bit 0x8000. Testing a single bit therefore cannot tell these type pairs
	 * apart; the full base has to be compared.
	 */
	public static final long XDSP_TLV_TAGMIN_LSTR                           = 0x50000000;
	public static final int XDSP_TLV_TAGMIN_INT2                            = 0x8000;
	/**
	 * Both four-byte-range bases are long because their tags are kept as long values, while the
	 * two-byte-range bases fit in an int.
	 */
	public static final long XDSP_TLV_TAGMIN_INT4                           = 0x40000000;

	/** Xedt-Request Header */
	public static final int XDSP_CONST_COMMAND_GETKEY                       = 0x28;

	/** CSP : hash message ID */
	/* message digest algorithm - MD5 */
	public static final int XE_CSP_HASHID_MD5                               = 2;

}
