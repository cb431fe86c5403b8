/*
 * Describes each language the app knows, with a Chinese label, a native label and, for some, a
 * Java Locale. It also builds the map of target languages for each source language. That map
 * starts from fixed English and Chinese entries, grows with the languages the loaded translators
 * report, and ends with both English variants in every set.
 */
package top.myrest.myflow.enumeration

import java.util.Locale
import top.myrest.myflow.plugin.Plugins

/**
 * locale stays null unless an entry passes one, so callers must handle null for most languages,
 * such as UK_UA or MN_MN.
 */
enum class LanguageType(val chineseName:String, val localeName: String, val locale: Locale? = null) {
    /** Ukrainian */
    UK_UA("乌克兰语", "українська"),
    /** Greek */
    EL_GR("希腊语", "Ελληνικά"),
    /** Turkish */
    TR_TR("土耳其语", "Türkçe"),
    /** Basque */
    EU_ES("巴斯克语", "euskalduna"),
    /** Bulgarian */
    BG_BG("保加利亚语", "български"),
    /** Catalan */
    CA_ES("加泰罗尼亚语", "català"),
    /** Czech */
    CS_CZ("捷克语", "čeština"),
    /** Danish */
    DA_DK("丹麦语", "dansk"),
    /** Dutch */
    NL_NL("荷兰语", "Nederlands"),
    /** Finnish */
    FI_FI("芬兰语", "Suomalainen"),
    /** French */
    FR_FR("法语", "Français", Locale.FRENCH),
    /** Hungarian */
    HU_HU("匈牙利语", "Magyar"),
    /** Icelandic */
    IS_IS("冰岛语", "íslenskur"),
    /** Indonesian */
    ID_ID("印尼语", "bahasa Indonesia"),
    /** Malay */
    MS_MY("马来语", "Melayu"),
    /** Polish */
    PL_PL("波兰语", "Polski"),
    /** Portuguese */
    PT_PT("葡萄牙语", "Português"),
    /** Russian */
    RU_RU("俄语", "Русский"),
    /** Slovak */
    SK_SK("斯洛伐克语", "slovenský"),
    /** Spanish */
    ES_ES("西班牙语", "español"),
    /** Swedish */
    SV_SE("瑞典语", "svenska"),
    /** Thai */
    TH_TH("泰语", "แบบไทย"),
    /** Vietnamese */
    VI_VN("越南语", "Tiếng Việt"),

    /** German */
    DE_DE("德语", "Deutsch", Locale.GERMAN),
    /** Italian */
    IT_IT("意大利语", "Italiano", Locale.ITALIAN),
    /** English(UK) */
    EN_UK("英语（英国）", "English(UK)", Locale.UK),
    /** English(US) */
    EN_US("英语（美国）", "English(US)", Locale.US),
    /** Japanese */
    JA_JP("日语", "日本語", Locale.JAPANESE),
    /** Korean */
    KO_KR("韩语", "한국인", Locale.KOREAN),
    /** Mongolian */
    MN_MN("蒙古语", "Монгол"),
    /** Norwegian */
    NB_NO("挪威语", "norsk"),
    /** Chinese(simplified) */
    ZH_CN("简体中文", "简体中文", Locale.SIMPLIFIED_CHINESE),
    /** Chinese(traditional) */
    ZH_TW("繁体中文", "繁體中文", Locale.TRADITIONAL_CHINESE);

    fun isEnglish(): Boolean {
        return this == EN_US || this == EN_UK
    }

    fun isChinese(): Boolean {
        return this == ZH_CN || this == ZH_TW
    }

    companion object {
        /**
         * Matches the constant name after upper-casing with the root locale, so "zh_cn" gives
         * ZH_CN; any name not declared here makes valueOf throw IllegalArgumentException.
         */
        fun of(code: String): LanguageType{
            return valueOf(code.uppercase(Locale.ROOT))
        }

        /**
         * Keys keep insertion order: EN_US, EN_UK and ZH_CN first, then supported languages in
         * declaration order, and each set lists its key first. Example: if translators report only
         * JA_JP and ZH_CN, ZH_CN maps to ZH_CN, JA_JP, EN_US, EN_UK and JA_JP maps to JA_JP,
         * ZH_CN, EN_US, EN_UK.
         */
        fun getAvailableLanguages(): Map<LanguageType, Collection<LanguageType>> {
            val result = mutableMapOf<LanguageType, LinkedHashSet<LanguageType>>()
            result[EN_US] = linkedSetOf(EN_US, EN_UK)
            result[EN_UK] = linkedSetOf(EN_UK, EN_US)
            result[ZH_CN] = linkedSetOf(ZH_CN)
            //从翻译器接口收集支持的语言
            val supportTypes = Plugins.getTranslators().flatMap { it.getSupportLanguages() }
            entries.forEach { firstType ->
                if (supportTypes.contains(firstType)) {
                    // A key seeded above keeps its set and only gains members; the set drops
                    // repeats when several translators report the same language.
                    val list = result.computeIfAbsent(firstType) { linkedSetOf(it) }
                    supportTypes.forEach { secondType ->
                        if (secondType != firstType) {
                            list.add(secondType)
                        }
                    }
                }
            }
            //最终结果中均添加两种英语
            result.forEach {
                // Adding a value the set already holds does nothing, so the two English keys stay
                // as seeded.
                it.value.add(EN_US)
                it.value.add(EN_UK)
            }
            return result
        }
    }
}
