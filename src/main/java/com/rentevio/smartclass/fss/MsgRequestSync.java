package com.rentevio.smartclass.fss;

import com.zenlatec.net.msg.Msg2;

/**
 * 请求同步文件列表
 */
final class MsgRequestSync extends Msg2 {

}
