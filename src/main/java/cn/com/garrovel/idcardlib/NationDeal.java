/*
 * Turns a nationality code into its name: 1 to 56 index the NATIONS table, 97 and 98 have names of
 * their own, and every other code gives an empty string.
 */
package cn.com.garrovel.idcardlib;

/**
 * national codes of GB 3304.
 */
public class NationDeal {
    /**
     * codes 01 to 56, in order.
     */
    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水",
            "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯",
            "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    /**
     * @return the nation's name, "" for an unknown code
     */
    public static String decodeNation(int code) {
        // Codes count from 1, so code 1 reads NATIONS[0] and 56 the last entry; 0 and negatives
        // fall through to the later checks.
        if (code >= 1 && code <= NATIONS.length) {
            return NATIONS[code - 1];
        }
        if (code == 97) {
            return "其他";
        }
        if (code == 98) {
            return "外国血统";
        }
        return "";
    }
}
