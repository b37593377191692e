/*
 * Turns a key for an ad UI label into display text in one of ten supported languages. The language
 * is either pinned by the constructor argument or taken from the device's locale list. Each locale
 * tag is reduced to a supported code by the companion's matching logic, and the first tag that
 * matches wins, with English as the default. Text lookup tries host overrides first, then the
 * chosen language's table, then English, then the key's raw id. The two keyFor methods map ad
 * format and status values to keys, so callers can chain them into text.
 */
package cn.welbevo.adskit

import android.os.LocaleList

/**
 * Localized ad UI strings. Host applications can replace any entry through [overrides]
 * and pin a language; otherwise the system locale list decides.
 */
class AdStrings(
    private val language: String? = null,
    overrides: Map<Key, String> = emptyMap(),
) {
    /**
     * Each id must equal the string key used in the translation tables, because text and
     * hasTranslation look entries up by id and not by the enum constant; an id missing from every
     * table makes text return the id itself.
     */
    enum class Key(val id: String) {
        DEMO_TITLE("demoTitle"), LANGUAGE("language"), SYSTEM_LANGUAGE("systemLanguage"),
        OVERRIDE_DEMO("overrideDemo"), TEST_MODE("testMode"),
        ELIGIBILITY("eligibility"), RESOLVING("resolving"), FREE("free"), VIP("vip"),
        ALLOWED("allowed"), BANNER("banner"), INTERSTITIAL("interstitial"),
        APP_OPEN("appOpen"), LOAD("load"), SHOW("show"), REMOVE("remove"), PRIVACY("privacy"),
        IDLE("idle"), LOADING("loading"), READY("ready"), SHOWING("showing"),
        DISMISSED("dismissed"), UNAVAILABLE("unavailable"), FAILED("failed"), NOT_SHOWN("notShown"),
        PRIVACY_FAILED("privacyFailed"), REWARDED("rewarded"),
        REWARD_EARNED("rewardEarned"), REWARD_NOT_EARNED("rewardNotEarned");
    }

    companion object {
        /**
         * The codes match can return. Non-Chinese codes are compared against a lowercased primary
         * subtag, which works because they are all lowercase; the two mixed-case Chinese codes are
         * only returned by the dedicated zh branch.
         */
        val supportedLanguages = listOf("en", "zh-Hans", "zh-Hant", "ja", "ko", "fr", "de", "es", "pt", "it")

        /**
         * Walks the preferences in order and returns the first one that maps to a supported code.
         * For example, ["ru-RU", "fr-CA", "de"] yields "fr", while an empty list or one with no
         * match yields "en".
         */
        fun selectLanguage(preferences: List<String>): String =
            preferences.firstNotNullOfOrNull { match(it) } ?: "en"

        /**
         * Checks only the built-in table for the exact code and ignores host overrides; an unknown
         * code gives a null lookup, which the `== true` comparison turns into false.
         */
        internal fun hasTranslation(language: String, key: Key): Boolean =
            translations[language]?.containsKey(key.id) == true

        // Maps a locale identifier (e.g. "zh_TW", "pt-BR") to one of the supported languages.
        private fun match(identifier: String): String? {
            // Underscores are normalised so Java-style "zh_TW" and BCP 47 "zh-TW" split the same
            // way. Empty pieces are dropped so doubled or leading separators don't yield an empty
            // primary. For example, "pt_BR" becomes ["pt", "br"].
            val parts = identifier.replace('_', '-').lowercase().split('-').filter { it.isNotEmpty() }
            // An empty or separator-only identifier has no subtags and so matches nothing.
            val primary = parts.firstOrNull() ?: return null
            // Chinese is decided by script first and region second, so "zh-Hant-CN" is Traditional
            // and "zh-Hans-TW" is Simplified.
            if (primary == "zh") {
                return when {
                    "hant" in parts -> "zh-Hant"
                    "hans" in parts -> "zh-Hans"
                    // With no script subtag, Taiwan, Hong Kong and Macau regions imply
                    // Traditional. Any other region, or none, as in "zh-SG" or plain "zh", falls
                    // to Simplified.
                    parts.any { it in setOf("tw", "hk", "mo") } -> "zh-Hant"
                    else -> "zh-Hans"
                }
            }
            // Region subtags are ignored for other languages, so "en-GB" and "es-419" map to "en"
            // and "es"; an unsupported primary such as "ru" gives null.
            return supportedLanguages.firstOrNull { it == primary }
        }

        /**
         * Reads the device's locale preferences in the user's order. toLanguageTag gives
         * hyphenated tags such as "zh-Hant-TW", which match then parses.
         */
        private fun systemLanguages(): List<String> {
            val locales = LocaleList.getDefault()
            return (0 until locales.size()).map { locales[it].toLanguageTag() }
        }

        /**
         * Tables keyed first by language code, then by Key.id. Every code in supportedLanguages
         * has a table here, and text relies on the "en" table being present for its final
         * fallback.
         */
        private val translations: Map<String, Map<String, String>> = mapOf(
            "en" to mapOf("demoTitle" to "Ads Demo", "language" to "Language", "systemLanguage" to "System", "overrideDemo" to "Use host override", "testMode" to "Google test ads", "eligibility" to "Ad eligibility", "resolving" to "Resolving entitlement", "free" to "Free user", "vip" to "VIP (ads disabled)", "allowed" to "Allow ads", "banner" to "Banner", "interstitial" to "Interstitial", "appOpen" to "App open", "load" to "Load ad", "show" to "Show ad", "remove" to "Remove banner", "privacy" to "Privacy options", "idle" to "Not loaded", "loading" to "Loading…", "ready" to "Ready", "showing" to "Showing", "dismissed" to "Closed", "unavailable" to "Unavailable", "failed" to "Ad failed to load or display.", "notShown" to "Ad not shown. Check eligibility, readiness and rules.", "privacyFailed" to "Privacy options unavailable.", "rewarded" to "Rewarded", "rewardEarned" to "Reward earned", "rewardNotEarned" to "No reward earned"),
            "zh-Hans" to mapOf("demoTitle" to "广告演示", "language" to "语言", "systemLanguage" to "跟随系统", "overrideDemo" to "使用主应用覆盖文案", "testMode" to "Google 测试广告", "eligibility" to "广告资格", "resolving" to "正在确认权益", "free" to "免费用户", "vip" to "VIP（关闭广告）", "allowed" to "允许广告", "banner" to "横幅广告", "interstitial" to "插屏广告", "appOpen" to "开屏广告", "load" to "加载广告", "show" to "展示广告", "remove" to "移除横幅", "privacy" to "隐私选项", "idle" to "未加载", "loading" to "正在加载…", "ready" to "已就绪", "showing" to "正在展示", "dismissed" to "已关闭", "unavailable" to "暂不可用", "failed" to "广告加载或展示失败。", "notShown" to "广告未展示，请检查权益、加载状态和展示规则。", "privacyFailed" to "隐私选项暂不可用。", "rewarded" to "激励广告", "rewardEarned" to "已获得奖励", "rewardNotEarned" to "未获得奖励"),
            "zh-Hant" to mapOf("demoTitle" to "廣告示範", "language" to "語言", "systemLanguage" to "跟隨系統", "overrideDemo" to "使用主 App 覆寫文案", "testMode" to "Google 測試廣告", "eligibility" to "廣告資格", "resolving" to "正在確認權益", "free" to "免費用戶", "vip" to "VIP（關閉廣告）", "allowed" to "允許廣告", "banner" to "橫幅廣告", "interstitial" to "插屏廣告", "appOpen" to "開屏廣告", "load" to "載入廣告", "show" to "顯示廣告", "remove" to "移除橫幅", "privacy" to "隱私選項", "idle" to "未載入", "loading" to "正在載入…", "ready" to "已就緒", "showing" to "正在顯示", "dismissed" to "已關閉", "unavailable" to "暫時無法使用", "failed" to "廣告載入或顯示失敗。", "notShown" to "廣告未顯示，請檢查權益、載入狀態和顯示規則。", "privacyFailed" to "隱私選項暫時無法使用。", "rewarded" to "獎勵廣告", "rewardEarned" to "已獲得獎勵", "rewardNotEarned" to "未獲得獎勵"),
            "ja" to mapOf("demoTitle" to "広告デモ", "language" to "言語", "systemLanguage" to "システムに従う", "overrideDemo" to "ホストの文言を使用", "testMode" to "Google テスト広告", "eligibility" to "広告の利用資格", "resolving" to "利用権を確認中", "free" to "無料ユーザー", "vip" to "VIP（広告なし）", "allowed" to "広告を許可", "banner" to "バナー広告", "interstitial" to "インタースティシャル広告", "appOpen" to "アプリ起動時広告", "load" to "広告を読み込む", "show" to "広告を表示", "remove" to "バナーを削除", "privacy" to "プライバシー設定", "idle" to "未読み込み", "loading" to "読み込み中…", "ready" to "準備完了", "showing" to "表示中", "dismissed" to "閉じました", "unavailable" to "利用できません", "failed" to "広告の読み込みまたは表示に失敗しました。", "notShown" to "広告を表示できません。利用権、準備状態、表示条件を確認してください。", "privacyFailed" to "プライバシー設定を利用できません。", "rewarded" to "リワード広告", "rewardEarned" to "報酬を獲得しました", "rewardNotEarned" to "報酬を獲得できませんでした"),
            "ko" to mapOf("demoTitle" to "광고 데모", "language" to "언어", "systemLanguage" to "시스템 설정", "overrideDemo" to "호스트 문구 사용", "testMode" to "Google 테스트 광고", "eligibility" to "광고 자격", "resolving" to "이용 권한 확인 중", "free" to "무료 사용자", "vip" to "VIP (광고 없음)", "allowed" to "광고 허용", "banner" to "배너 광고", "interstitial" to "전면 광고", "appOpen" to "앱 오프닝 광고", "load" to "광고 불러오기", "show" to "광고 표시", "remove" to "배너 제거", "privacy" to "개인정보 옵션", "idle" to "로드되지 않음", "loading" to "불러오는 중…", "ready" to "준비됨", "showing" to "표시 중", "dismissed" to "닫힘", "unavailable" to "사용할 수 없음", "failed" to "광고를 불러오거나 표시하지 못했습니다.", "notShown" to "광고가 표시되지 않았습니다. 권한, 준비 상태 및 규칙을 확인하세요.", "privacyFailed" to "개인정보 옵션을 사용할 수 없습니다.", "rewarded" to "보상형 광고", "rewardEarned" to "보상을 받았습니다", "rewardNotEarned" to "보상을 받지 못했습니다"),
            "fr" to mapOf("demoTitle" to "Démo publicitaire", "language" to "Langue", "systemLanguage" to "Système", "overrideDemo" to "Utiliser le texte de l’app", "testMode" to "Annonces test Google", "eligibility" to "Admissibilité aux annonces", "resolving" to "Vérification des droits", "free" to "Utilisateur gratuit", "vip" to "VIP (sans annonces)", "allowed" to "Autoriser les annonces", "banner" to "Bannière", "interstitial" to "Interstitiel", "appOpen" to "Annonce à l’ouverture", "load" to "Charger l’annonce", "show" to "Afficher l’annonce", "remove" to "Retirer la bannière", "privacy" to "Options de confidentialité", "idle" to "Non chargée", "loading" to "Chargement…", "ready" to "Prête", "showing" to "Affichage", "dismissed" to "Fermée", "unavailable" to "Indisponible", "failed" to "Échec du chargement ou de l’affichage.", "notShown" to "Annonce non affichée. Vérifiez les droits, le chargement et les règles.", "privacyFailed" to "Options de confidentialité indisponibles.", "rewarded" to "Annonce récompensée", "rewardEarned" to "Récompense obtenue", "rewardNotEarned" to "Aucune récompense obtenue"),
            "de" to mapOf("demoTitle" to "Anzeigen-Demo", "language" to "Sprache", "systemLanguage" to "System", "overrideDemo" to "App-Text verwenden", "testMode" to "Google-Testanzeigen", "eligibility" to "Anzeigenberechtigung", "resolving" to "Berechtigung wird geprüft", "free" to "Kostenloser Nutzer", "vip" to "VIP (keine Anzeigen)", "allowed" to "Anzeigen erlauben", "banner" to "Banner", "interstitial" to "Interstitial", "appOpen" to "App-Startanzeige", "load" to "Anzeige laden", "show" to "Anzeige anzeigen", "remove" to "Banner entfernen", "privacy" to "Datenschutzoptionen", "idle" to "Nicht geladen", "loading" to "Wird geladen…", "ready" to "Bereit", "showing" to "Wird angezeigt", "dismissed" to "Geschlossen", "unavailable" to "Nicht verfügbar", "failed" to "Anzeige konnte nicht geladen oder angezeigt werden.", "notShown" to "Anzeige nicht angezeigt. Berechtigung, Status und Regeln prüfen.", "privacyFailed" to "Datenschutzoptionen nicht verfügbar.", "rewarded" to "Belohnungsanzeige", "rewardEarned" to "Belohnung erhalten", "rewardNotEarned" to "Keine Belohnung erhalten"),
            "es" to mapOf("demoTitle" to "Demo de anuncios", "language" to "Idioma", "systemLanguage" to "Sistema", "overrideDemo" to "Usar texto de la app", "testMode" to "Anuncios de prueba de Google", "eligibility" to "Elegibilidad para anuncios", "resolving" to "Comprobando acceso", "free" to "Usuario gratuito", "vip" to "VIP (sin anuncios)", "allowed" to "Permitir anuncios", "banner" to "Banner", "interstitial" to "Intersticial", "appOpen" to "Anuncio de apertura", "load" to "Cargar anuncio", "show" to "Mostrar anuncio", "remove" to "Quitar banner", "privacy" to "Opciones de privacidad", "idle" to "Sin cargar", "loading" to "Cargando…", "ready" to "Listo", "showing" to "Mostrando", "dismissed" to "Cerrado", "unavailable" to "No disponible", "failed" to "No se pudo cargar o mostrar el anuncio.", "notShown" to "No se mostró el anuncio. Comprueba acceso, estado y reglas.", "privacyFailed" to "Opciones de privacidad no disponibles.", "rewarded" to "Anuncio recompensado", "rewardEarned" to "Recompensa obtenida", "rewardNotEarned" to "No se obtuvo recompensa"),
            "pt" to mapOf("demoTitle" to "Demo de anúncios", "language" to "Idioma", "systemLanguage" to "Sistema", "overrideDemo" to "Usar texto do app", "testMode" to "Anúncios de teste do Google", "eligibility" to "Elegibilidade para anúncios", "resolving" to "Verificando acesso", "free" to "Usuário gratuito", "vip" to "VIP (sem anúncios)", "allowed" to "Permitir anúncios", "banner" to "Banner", "interstitial" to "Intersticial", "appOpen" to "Anúncio de abertura", "load" to "Carregar anúncio", "show" to "Mostrar anúncio", "remove" to "Remover banner", "privacy" to "Opções de privacidade", "idle" to "Não carregado", "loading" to "Carregando…", "ready" to "Pronto", "showing" to "Exibindo", "dismissed" to "Fechado", "unavailable" to "Indisponível", "failed" to "Não foi possível carregar ou exibir o anúncio.", "notShown" to "Anúncio não exibido. Confira acesso, estado e regras.", "privacyFailed" to "Opções de privacidade indisponíveis.", "rewarded" to "Anúncio premiado", "rewardEarned" to "Recompensa recebida", "rewardNotEarned" to "Nenhuma recompensa recebida"),
            "it" to mapOf("demoTitle" to "Demo annunci", "language" to "Lingua", "systemLanguage" to "Sistema", "overrideDemo" to "Usa testo dell’app", "testMode" to "Annunci di prova Google", "eligibility" to "Idoneità agli annunci", "resolving" to "Verifica dei diritti", "free" to "Utente gratuito", "vip" to "VIP (senza annunci)", "allowed" to "Consenti annunci", "banner" to "Banner", "interstitial" to "Interstiziale", "appOpen" to "Annuncio di apertura", "load" to "Carica annuncio", "show" to "Mostra annuncio", "remove" to "Rimuovi banner", "privacy" to "Opzioni privacy", "idle" to "Non caricato", "loading" to "Caricamento…", "ready" to "Pronto", "showing" to "Visualizzazione", "dismissed" to "Chiuso", "unavailable" to "Non disponibile", "failed" to "Impossibile caricare o mostrare l’annuncio.", "notShown" to "Annuncio non mostrato. Verifica diritti, stato e regole.", "privacyFailed" to "Opzioni privacy non disponibili.", "rewarded" to "Annuncio con premio", "rewardEarned" to "Premio ottenuto", "rewardNotEarned" to "Nessun premio ottenuto"),
        )
    }

    /**
     * toMap copies the constructor's map, so later changes the host makes to its own map do not
     * change the text this instance returns.
     */
    private val overrides = overrides.toMap()
    /**
     * Computed on every read rather than stored, so a change to the device locale list takes
     * effect on the next lookup. A pinned language is matched alone: pinning "zh_HK" gives
     * "zh-Hant", but pinning an unsupported code like "ru" gives "en" rather than falling back to
     * the system locales.
     */
    val selectedLanguage: String
        get() = selectLanguage(language?.let { listOf(it) } ?: systemLanguages())

    /**
     * Resolution order: host override, selected language, English, then the raw id. For example,
     * with no override and "ja" selected, Key.REWARDED returns "リワード広告". With an override for
     * Key.BANNER, every language returns the override string. getValue cannot throw here because
     * the "en" table is always present.
     */
    fun text(key: Key): String = overrides[key]
        ?: translations[selectedLanguage]?.get(key.id)
        ?: translations.getValue("en")[key.id]
        ?: key.id

    /**
     * The when has no else branch, so adding an AdFormat entry stops compilation until a key is
     * mapped here.
     */
    fun keyFor(format: AdFormat): Key = when (format) {
        AdFormat.BANNER -> Key.BANNER
        AdFormat.INTERSTITIAL -> Key.INTERSTITIAL
        AdFormat.APP_OPEN -> Key.APP_OPEN
        AdFormat.REWARDED -> Key.REWARDED
    }

    /**
     * Only these four statuses are mapped. Because the when must be exhaustive, a new AdStatus
     * entry needs a branch here before the code compiles.
     */
    fun keyFor(status: AdStatus): Key = when (status) {
        AdStatus.IDLE -> Key.IDLE
        AdStatus.LOADING -> Key.LOADING
        AdStatus.READY -> Key.READY
        AdStatus.UNAVAILABLE -> Key.UNAVAILABLE
    }
}
