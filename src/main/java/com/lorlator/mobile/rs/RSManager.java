/*
 * Wraps a native coder that encodes groups of packets with redundant ones and decodes them back.
 * It is created by the constructor and freed with release. Static tables tie each RS_TYPE_* code
 * to a native code, a pack count and a discard count. rsCodeJava2JniMap, calcPackNum, check and
 * adt2RSMode each branch on the same RS_TYPE_* values, so a new type needs all four updated.
 */
package com.lorlator.mobile.rs;

public class RSManager {
  public static final int RS_TYPE_22 = 0;
  public static final int RS_TYPE_42 = 1;
  public static final int RS_TYPE_43 = 2;
  public static final int RS_TYPE_44 = 3;

  /**
   * Equal to the codes rsCodeJava2JniMap returns: RS_TYPE_22 gives RS22; RS_TYPE_53, 43 and 33
   * give RS53; RS_TYPE_44 and 24 give RS44; RS_TYPE_52, 62 and 42 give RS62.
   */
  public static final int RS22 = 1;
  public static final int RS53 = 2;
  public static final int RS44 = 3;
  public static final int RS62 = 0;

  public static final int RS_TYPE_52 = 4;
  public static final int RS_TYPE_53 = 5;
  public static final int RS_TYPE_62 = 6;
  public static final int RS_TYPE_24 = 7;
  public static final int RS_TYPE_33 = 8;

  private int rsmgr_pointer = 0;
  private int lossmodel_pointer = 0;

  private native int createRSManager();
  public native void release();
  public native int encodePacket(int base_pack_index, int pack_num, int redundance_num, byte[][] packets);
  public native int pushEncodePacket(byte[] bytes, int table_index, int table_seq1, int table_seq2);
  public native int pushRecvPacket(byte[] bytes, int table_indx, int table_seq1, int table_seq2);
  public native int decodePacket(int EntryIndex, int pack_num, int redundance_num, int[] pack_indexes, int[] pack_sizes, byte[][] packets);

  public native int pushRSBitMap(int table_index, int table_seq1, short[] bitMap);
  public native int popBitMap(int table_index, int[] table_seqs, short[][] bitMaps);
  public native int generatePositions(int base_pack_index, int pack_num, int[] pack_sizes);

  public RSManager() {
    createRSManager();
  }

  public static class RSInfo {
    public byte rsIndx;
    public byte rsJavaType;
    public short rsSeq;
  };

  public static class RSModeInfo {
    public int mode = -1;
    public int javaType;

    public int packNum;
    public int discard;
    public int sum;
    public int times;
    public int silkQuality;

    public void copyTo(RSModeInfo out) {
      out.mode = this.mode;
      out.javaType = this.javaType;
      out.packNum = this.packNum;
      out.discard = this.discard;
      out.sum = this.sum;
      out.times = this.times;
      out.silkQuality = this.silkQuality;
    }
  }

  /**
   * Returns -1 for any code outside the nine RS_TYPE_* values handled, so callers must check the
   * result before using it.
   */
  public static int rsCodeJava2JniMap(int javaCode) {
    int jniCode = -1;
    switch(javaCode) {
      case RS_TYPE_22:
        jniCode = 1;
        break;
      case RS_TYPE_52:
        jniCode = 0;
        break;
      case RS_TYPE_44:
        jniCode = 3;
        break;
      case RS_TYPE_53:
        jniCode = 2;
        break;
      case RS_TYPE_24:
        jniCode = 3;
        break;
      case RS_TYPE_62:
        jniCode = 0;
        break;

      case RS_TYPE_43:
        jniCode = 2;
        break;
      case RS_TYPE_42:
        jniCode = 0;
        break;
      case RS_TYPE_33:
        jniCode = 2;
        break;
    }
    return jniCode;
  }

  /**
   * Rounds sp_info_mode up to a multiple of 6, never below 6, and sets times = sum / 6. Example:
   * 13 gives quotient 2, so sum 18 and times 3. 12 gives sum 12 and times 2. Zero or a negative
   * gives sum 6 and times 1.
   */
  private static RSModeInfo mapToMode6(int sp_info_mode) {
    RSModeInfo mo = new RSModeInfo();
    mo.packNum = 6;
    if(sp_info_mode <= 6) {
      mo.sum = 6;
      mo.times = 1;
    } else if(sp_info_mode % 6 == 0) {
      mo.sum = sp_info_mode;
      mo.times = sp_info_mode / 6;
    } else {
      int quo6 = sp_info_mode / 6;
      mo.sum = (quo6 + 1) * 6;
      mo.times = quo6 + 1;
    }
    return  mo;
  }

  /**
   * Same rounding with groups of 5: 11 gives sum 15 and times 3.
   */
  private static RSModeInfo mapToMode5(int sp_info_mode) {
    RSModeInfo mo = new RSModeInfo();
    mo.packNum = 5;
    if(sp_info_mode <= 5) {
      mo.sum = 5;
      mo.times = 1;
    } else if(sp_info_mode % 5 == 0) {
      mo.sum = sp_info_mode;
      mo.times = sp_info_mode / 5;
    } else {
      int quo5 = sp_info_mode / 5;
      mo.sum = (quo5 + 1) * 5;
      mo.times = quo5 + 1;
    }
    return mo;
  }

  /**
   * Same rounding with groups of 4: 9 gives sum 12 and times 3, and 4 or less gives sum 4 and
   * times 1.
   */
  private static RSModeInfo mapToMode4(int sp_info_mode) {
    RSModeInfo mo = new RSModeInfo();
    mo.packNum = 4;
    if(sp_info_mode <= 4) {
      mo.sum = 4;
      mo.times = 1;
    } else if(sp_info_mode % 4 == 0) {
      mo.sum = sp_info_mode;
      mo.times = sp_info_mode / 4;
    } else {
      int quo4 = sp_info_mode / 4;
      mo.sum = (quo4 + 1) * 4;
      mo.times = quo4 + 1;
    }
    return  mo;
  }

  ///maps a pack count onto the RS mode chosen by the RS type
  ///@param sp_info_mode pack count
  ///@return A mode Info
  public static RSModeInfo adt2RSMode(int sp_info_mode, int APP_RS_TYPE) {
    // RS_TYPE_22 and 43 group by 6, RS_TYPE_44 and 53 by 5, and RS_TYPE_24, 62, 52 and 42 by 4.
    // This grouping differs from calcPackNum; for example, RS_TYPE_62 groups by 4 here but has
    // pack count 6 there.
    RSModeInfo mo = new RSModeInfo();
    switch(APP_RS_TYPE) {
      case RS_TYPE_22:
      case RS_TYPE_43:
        mo = mapToMode6(sp_info_mode);
        break;
      case RS_TYPE_24:
        mo = mapToMode4(sp_info_mode);
        break;
      case RS_TYPE_44:
      case RS_TYPE_53:
        mo = mapToMode5(sp_info_mode);
        break;
      case RS_TYPE_62:
      case RS_TYPE_52:
        mo = mapToMode4(sp_info_mode);
        break;
      case RS_TYPE_42:
        mo = mapToMode4(sp_info_mode);
        break;
      // Any other type, RS_TYPE_33 included, passes the count through as sum, with packNum and
      // times left at 0 and mode at -1.
      default:
        mo.sum = sp_info_mode;
        break;
    }
    return mo;
  }

  /**
   * Returns the type's discard count when i equals the pack count calcPackNum gives for that type,
   * and -1 otherwise. Example: RS_TYPE_52 with i 5 returns 1, and with i 4 returns -1. An indx
   * matching no type returns 0.
   */
  public static int check(int i, int indx)
  {
    int discardCount = 0;
    if (indx==RS_TYPE_22){
      if (i==2) {
      discardCount = 0;
      }else {
        return -1;//when pretect has not the java type, return quickly
      }
    }

    if (indx==RS_TYPE_33){
      if (i==3) {
        discardCount = 2;
      }else {
        return -1;
      }
    }else if(indx==RS_TYPE_62){
      if (i==6){
        discardCount = 0;
      } else {
        return -1;
      }
    }
    else if (indx==RS_TYPE_52){
      if (i==5) {
        discardCount = 1;
      }else {
        return -1;
      }
    }else if(indx==RS_TYPE_42){
      if (i==4) {
        discardCount = 2;
      }else {
        return -1;
      }
    }
    else if (indx==RS_TYPE_43){
      if (i==4){
        discardCount = 1;
      } else {
        return -1;
      }
    }else if (indx==RS_TYPE_53){
      if (i==5) {
        discardCount = 0;
      }else {
        return -1;
      }
    }else if (indx==RS_TYPE_44){
      if (i == 4) {
        discardCount = 0;
      }else {
        return -1;
      }
    }

    if (indx==RS_TYPE_24) {
      if (i == 2) {
        discardCount = 2;
      }else {
        return -1;
      }
    }

    return discardCount;

  }

  /**
   * Unknown types return 0.
   */
  public static int calcPackNum(int indx) {
    int pnum = 0;
    switch(indx){
      case RS_TYPE_42:
      case RS_TYPE_43:
      case RS_TYPE_44:
        pnum = 4;
        break;
      case RS_TYPE_52:
      case RS_TYPE_53:
        pnum = 5;
        break;
      case RS_TYPE_62:
        pnum = 6;
        break;
      case RS_TYPE_22:
      case RS_TYPE_24:
        pnum = 2;
        break;
        case RS_TYPE_33:
          pnum = 3;
    }
    return pnum;
  }

  /**
   * The top byte goes to rsIndx, the next byte to rsJavaType and the low 16 bits to rsSeq; for
   * example, 0x0203000A gives 2, 3 and 10. The narrowing casts make bytes of 0x80 or more, and
   * sequences of 0x8000 or more, negative.
   */
  public static RSInfo unmarFrameSeq(int pframeseq) {
    RSInfo info = new RSInfo();
    info.rsIndx = (byte) ((pframeseq >> 24) & 0xff);
    info.rsJavaType = (byte) ((pframeseq >> 16) & 0xff);
    info.rsSeq = (short) (pframeseq & 0xffff);
    return info;
  }
}
