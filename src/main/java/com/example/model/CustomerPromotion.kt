/*
 * Immutable promotion record with English and Dutch titles and subtitles, discount text, kind and
 * an active flag.
 */
package com.example.model

data class CustomerPromotion(
    val id: String,
    val kind: String = "promotion",
    val titleEn: String = "",
    val titleNl: String = "",
    val subtitleEn: String = "",
    val subtitleNl: String = "",
    val discountInfo: String = "",
    val active: Boolean = true
)
