/*
 * Exposes static app-level settings and queries through one native entry point. Each setter packs
 * its arguments with PackHelper in parameter order and passes the bytes to Core.callNative with a
 * fixed command code. Getters make the same call with a null payload and unpack the reply with
 * UnPackHelper, falling back to null, 0 or false when the native side returns nothing. init and
 * uninit are the only methods in this class implemented natively.
 */
package com.yy.sdk;

import java.nio.ByteBuffer;

public class AppModel {

    //================ 外部接口 ===========
    /**
     * 设置APP名称
     */
    public static void setAppName(String name) {
        // The buffer holds a single packed string, and ph.array() is taken only after every push
        // is done.
        PackHelper ph = new PackHelper();
        ph.push(name);

        Core.callNative(70001, ph.array());
    }

    /**
     * 获取APP名称
     */
    public static byte[] getAppName() {
        byte[] bs = null;
        // Calls that only fetch pass a null payload. One byte array is popped from the reply and
        // returned undecoded, so the caller picks the charset. A null reply makes this return
        // null.
        byte[] dataInfo = Core.callNative(70002, null);
        if(dataInfo != null) {
            ByteBuffer data = ByteBuffer.wrap(dataInfo);
            UnPackHelper uph = new UnPackHelper(data);

            bs = uph.popByteArray();
        }

        return bs;
    }

    /**
     * 设置APP版本
     *
     */
    public static void setAppVersion(String version) {
        PackHelper ph = new PackHelper();
        ph.push(version);

        Core.callNative(70003, ph.array());
    }

    /**
     * 获取APP版本
     *
     */
    public static byte[] getAppVersion() {
        byte[] bs = null;
        byte[] dataInfo = Core.callNative(70004, null);
        if(dataInfo != null) {
            ByteBuffer data = ByteBuffer.wrap(dataInfo);
            UnPackHelper uph = new UnPackHelper(data);

            bs = uph.popByteArray();
        }
        return bs;
    }

    /**
     * 设置APP标识
     */
    public static void setAppIdentifier(String identifier) {
        PackHelper ph = new PackHelper();
        ph.push(identifier);

        Core.callNative(70005, ph.array());
    }

    /**
     * 获取APP标识
     */
    public static byte[] getAppIdentifier() {
        byte[] bs = null;
        byte[] dataInfo = Core.callNative(70006, null);
        if(dataInfo != null) {
            ByteBuffer data = ByteBuffer.wrap(dataInfo);
            UnPackHelper uph = new UnPackHelper(data);

            bs = uph.popByteArray();
        }

        return bs;
    }

    /**
     * 设置APP终端类型
     */
    public static void setAppTerminalType(long terminalType) {
        PackHelper ph = new PackHelper();
        ph.push(terminalType);

        Core.callNative(70007, ph.array());
    }

    /**
     * 获取APP终端类型
     */
    public static long getAppTerminalType() {
        // Stays 0 when the native call returns null, so callers cannot tell a zero type from a
        // missing reply.
        long terminalType = 0;
        byte[] dataInfo = Core.callNative(70008, null);
        if (dataInfo != null) {
            ByteBuffer data = ByteBuffer.wrap(dataInfo);
            UnPackHelper uph = new UnPackHelper(data);

            terminalType = uph.popLong();
        }

        return terminalType;
    }

  /*
   * 设置信令服务器
   */
  public static void setSignalDebugServer(String signalServer, String signalPort) {
    PackHelper ph = new PackHelper();
    // Server and then port are pushed as two strings; the port stays text rather than a number.
    ph.push(signalServer);
    ph.push(signalPort);

    Core.callNative(70009, ph.array());
  }

  /*
   * 设置内部服务器
   */
  public static void setServiceDebugServer(String serviceServer, String servicePort) {
    PackHelper ph = new PackHelper();
    ph.push(serviceServer);
    ph.push(servicePort);

    Core.callNative(70010, ph.array());
  }

  /*
   * 设置是否使用IM服务
   */
  public static void setUseIm(boolean bUseIm) {
    PackHelper ph = new PackHelper();
    ph.push(bUseIm);

    Core.callNative(70011, ph.array());
  }

  /*
   * 设置端展示
   */
  public static void setClientType(TypeInfo.ClientShowType type) {
    PackHelper packHelper = new PackHelper();
    // Only the enum's numeric value from getValue is sent.
    packHelper.push(type.getValue());

    Core.callNative(70012, packHelper.array());
  }

  /**
   * 设置日志显示
   */
  public static void setOutputLoglevel(int outputLoglevel) {
    PackHelper packHelper = new PackHelper();
    packHelper.push(outputLoglevel);

    Core.callNative(70013, packHelper.array());
  }

  //--------------------- 敏感词汇过滤 ------------------------------//

  /**
   * 初始化字词表
   */
  public static void initKeyword(String filepath) {
    PackHelper packHelper = new PackHelper();
    packHelper.push(filepath);

    Core.callNative(70014, packHelper.array());
  }

  /**
   * 从远程url中初始化字词表
   */
  public static void initKeywordFromUrl(String url) {
    PackHelper packHelper = new PackHelper();
    packHelper.push(url);

    Core.callNative(70015, packHelper.array());
  }

  /**
   * 关键字过滤
   */
  public static boolean keywordFilter(String word) {
    PackHelper packHelper = new PackHelper();
    packHelper.push(word);

    // Unlike the setters, this call reads a reply and pops one boolean from it; a null reply
    // yields false.
    byte[] dataInfo = Core.callNative(70016, packHelper.array());
    if (dataInfo != null)
    {
      ByteBuffer data = ByteBuffer.wrap(dataInfo);
      UnPackHelper uph = new UnPackHelper(data);
      return uph.popBool();
    }
    else
    {
      return false;
    }
  }

  /*
   * 进入后台
   */
  public static void enterBackground() {
    // Commands without arguments pass null rather than an empty buffer.
    Core.callNative(70017, null);
  }


  /**
   * 回到前台
   */
  public static void enterForeground() {
    Core.callNative(70018, null);
  }

  public static void initMediaInterface() {
    Core.callNative(70019, null);
  }

  public static void deInitMediaInterface() {
    Core.callNative(70020, null);
  }

  /**
   * 设置日志是否输出到console
   */
  public static void setLog2Console(boolean is2console) {
    PackHelper packHelper = new PackHelper();
    packHelper.push(is2console);
    Core.callNative(70021, packHelper.array());
  }

  /**
   * 注册app id
   */
  public static void registerNyyAppId(String strNyyAppId) {
    PackHelper packHelper = new PackHelper();
    packHelper.push(strNyyAppId);
    Core.callNative(70022, packHelper.array());
  }

  /**
   * 发送问题反馈
   */
  public static void sendFeedback(String strFeedback, boolean bIncludeLogFile, String strExLogFile) {
    PackHelper packHelper = new PackHelper();
    // Three values go out in this order: feedback text, the include-log flag, then the extra log
    // file path.
    packHelper.push(strFeedback);
    packHelper.push(bIncludeLogFile);
    packHelper.push(strExLogFile);
    Core.callNative(70023, packHelper.array());
  }

    //================= JNI接口 ===========
    public static native void init();

    public static native void uninit();
}
