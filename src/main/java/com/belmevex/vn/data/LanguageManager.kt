/*
 * Keeps the current language and looks up UI texts by key, using its index as the slot in each
 * entry's array.
 */
package com.belmevex.vn.data

object LanguageManager {

    enum class LanguageType{
        CHT{
            override fun index(): Int {
                return 0
            }
        },
        ENU {
            override fun index(): Int {
                return 1
            }
        },
        VN {
            override fun index(): Int {
                return 2
            }
        };

        /**
         * The index is the array slot that holds this language's text in every data entry: CHT 0,
         * ENU 1, VN 2.
         */
        abstract fun index(): Int
    }


    @JvmStatic
    var currentLanguage: LanguageType = LanguageType.ENU
        set(value) {
            // Assigning the same language again neither logs nor stores.
            if(value != field){
                println("Current language changed to $value")
                field = value
            }
        }

    // Each entry holds its texts ordered by LanguageType.index()
    val data = hashMapOf<String, Array<String>>(
        Pair("SliderVideos", arrayOf("\u5f71\u50cf\u8f2a\u64ad", "Camera video cycling", "B\u0103ng chuy\u1ec1n video")),
        Pair("Sampler", arrayOf("Sampler", "Sampler", "Sampler")),
        Pair("Dismiss", arrayOf("DismissCHT", "Dismiss", "B\u1ecf qua"))
    )

    @JvmStatic
    fun get(key: String): String?{
        return try {
            // With VN set, get("Dismiss") reads slot 2; an unknown key or a too-short array yields
            // null.
            data[key]?.get(currentLanguage.index())
        }catch (e: Exception){
            e.printStackTrace()
            null
        }
    }

}
