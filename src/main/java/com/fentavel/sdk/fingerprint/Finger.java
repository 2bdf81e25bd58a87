package com.fentavel.sdk.fingerprint;

/**
 * Command codes for the fingerprint module, visible only within this package. The trailing comment
 * on each constant names what that code asks for. The ISO codes 0x62 to 0x65 are the ISO-format
 * counterparts of feature extraction (0x72), image-to-feature (0x7A), 1:1 match (0x7B) and 1:N
 * search (0x7C).
 */
public final class Finger {


    final static byte GET_STATUS = (byte) 0x71;// 0x71 获取指纹模块状态
    final static byte GET_IMAGE_DATA = (byte) 0x0A;// 0x0A 获取采集到的指纹图像
    final static byte GET_IMAGE_FEATURE = (byte) 0x72;// 0x72 提取指纹特征数据
    final static byte ENROLL = (byte) 0x73;// 0x73 采集指纹，并提取指纹特征，然后比对特征库，如果没有重复指纹，就将提取的特征保存到特征库，若有重复指纹，就返回重复指纹的ID

    final static byte VERIFY = (byte) 0x74;// 0x74 获取1:1比对模式下的比对结果
    final static byte IDENTITY = (byte) 0x75;// 0x75 获取1:N比对模式下的比对结果
    final static byte GET_TEMPLATE_COUNT = (byte) 0x76;// 0x76 获取当前特征库保存的指纹个数
    final static byte GET_TEMPLATE = (byte) 0x77;// 0x77 获取特征库的某条特征数据
    final static byte EMPTY_TEMPLATE = (byte) 0x78;// 0x78 清空特征库

    final static byte DELETE_TEMPLATE = (byte) 0x79;// 0x79 删除特征库的某个特征值
    final static byte DOWNLOAD_IMAGE_TO_FEATURE = (byte) 0x7A;// 0x7A 根据指纹图像提取并保存一枚指纹特征
    final static byte DOWNLOAD_FEATURE_MATCH = (byte) 0x7B;// 0x7B 与用户发送的特征值进行1:1比对
    final static byte DOWNLOAD_FEATURE_SEARCH = (byte) 0x7C;// 0x7C 根据用户发送的特征值进行1:N比对

    final static byte DOWNLOAD_TEMPLATE_STORE = 0x7D;// 0x7D 把用户发送的模板存入特征库
    final static byte GET_ENROLLED_ID_LIST = 0x1E;// 0x1E
                                                  // 获取特征库已注册用户的ID编号列表


    final static byte ISO_GET_IMAGE_FEATURE = 0x62;// 0x62 提取ISO格式指纹特征数据
    final static byte ISO_DOWNLOAD_IMAGE_TO_FEATURE = 0x63;// 0x63
                                                           // 根据ISO格式指纹图像提取并保存指纹特征
    final static byte ISO_DOWNLOAD_FEATURE_MATCH = 0x64;// 0x64
                                                        // 对上传的两个ISO特征数据进行比对
    final static byte ISO_DOWNLOAD_FEATURE_SEARCH = 0x65;// 0x65
                                                         // 上传一个ISO格式的指纹特征值，在特征库中比对

}
