/*
 * Produces user-facing purchase text in one of ten languages, letting host-supplied overrides win
 * over the built-in tables. The language comes from an explicit constructor argument or, if that
 * is null, from the device's ordered locale list, and is reduced to one supported tag by the
 * companion's matching rules. text() then resolves a Key through a fixed chain: host override,
 * selected-language table, English table, and finally the key's raw id. keyFor() maps a
 * PurchaseError to the Key whose text should be shown. The state is read-only after construction;
 * only the system locale list can change what is chosen between calls.
 */
package cn.welbevo.vippurchase

import android.os.LocaleList
import java.util.Locale

/** Localized copy in the supported languages; host apps may override each phrase. */
class VIPPurchaseStrings(
    private val language: String? = null,
    overrides: Map<Key, String> = emptyMap(),
) {
    /**
     * The toMap() copy keeps later changes to a mutable map passed by the caller from changing
     * what text() returns. An override takes priority in every language, so one entry replaces
     * that phrase everywhere.
     */
    private val overrides: Map<Key, String> = overrides.toMap()

    /** One stable identifier per host-overridable phrase. */
    enum class Key(val id: String) {
        // Each id must match the string keys in the translation maps below, because text() looks
        // phrases up by id rather than by the enum. A new constant missing from a language's map
        // falls back to English, and if English lacks it too, the id itself is shown.
        DEMO_TITLE("demoTitle"), LANGUAGE("language"), SYSTEM_LANGUAGE("systemLanguage"),
        OVERRIDE_DEMO("overrideDemo"), ENTITLEMENT("entitlement"), ACTIVE("active"),
        INACTIVE("inactive"), SUBSCRIPTION("subscription"), LIFETIME("lifetime"),
        PRODUCTS("products"), NO_PRODUCTS("noProducts"), RELOAD("reload"),
        RESTORE("restore"), REDEEM("redeem"), PURCHASE_SUCCESS("purchaseSuccess"),
        PURCHASE_PENDING("purchasePending"), PURCHASE_CANCELLED("purchaseCancelled"),
        RESTORED("restored"), NOTHING_TO_RESTORE("nothingToRestore"), BUSY("busy"),
        UNKNOWN_PRODUCT("unknownProduct"), ALREADY_OWNED("alreadyOwned"),
        UNVERIFIED("unverified"), UNKNOWN_ERROR("unknownError");
    }

    /**
     * This is recomputed on every read, so with no explicit language it follows the current system
     * locale list. An explicit language is the only candidate: "pt-BR" gives "pt", but an
     * unsupported one such as "ru" gives "en" without consulting the system list.
     */
    val selectedLanguage: String
        get() = selectLanguage(language?.let(::listOf) ?: systemLanguages())

    /**
     * Lookup order is override, selected language, English, raw id. For example, with language
     * "ja" and no overrides, Key.BUSY yields the Japanese text. If "ja" lacked "busy", the English
     * sentence is used instead. getValue("en") cannot throw because "en" is always present in
     * translations.
     */
    fun text(key: Key): String =
        overrides[key]
            ?: translations[selectedLanguage]?.get(key.id)
            ?: translations.getValue("en")[key.id]
            ?: key.id

    /**
     * The when has no else branch, so as an expression it must name every PurchaseError value.
     * Adding a value to PurchaseError therefore fails to compile until it is mapped here.
     */
    fun keyFor(error: PurchaseError): Key = when (error) {
        PurchaseError.PRODUCTS_UNAVAILABLE -> Key.NO_PRODUCTS
        PurchaseError.VERIFICATION_UNAVAILABLE -> Key.UNVERIFIED
        // These four errors share the generic retry message rather than a specific phrase.
        PurchaseError.BILLING_UNAVAILABLE,
        PurchaseError.PURCHASE_FAILED,
        PurchaseError.ACKNOWLEDGEMENT_FAILED,
        PurchaseError.PURCHASE_QUERY_FAILED -> Key.UNKNOWN_ERROR
    }

    companion object {
        /**
         * These are the canonical tags match() can return, besides the two Chinese variants it
         * produces directly. Only the base entries are compared against the lowercased first
         * subtag; "zh-Hans" and "zh-Hant" are reached through the dedicated zh branches. Each
         * entry must also be a key of translations so the selected-language lookup succeeds.
         */
        val supportedLanguages: List<String> =
            listOf("en", "zh-Hans", "zh-Hant", "ja", "ko", "fr", "de", "es", "pt", "it")

        /**
         * This maps each language to its phrases, keyed by Key.id strings. The outer keys use the
         * exact casing that match() returns, such as "zh-Hant", so a selected language indexes
         * this map directly.
         */
        private val translations: Map<String, Map<String, String>> = mapOf(
            "en" to mapOf(
                "demoTitle" to "VIP Purchase Demo", "language" to "Language",
                "systemLanguage" to "System",
                "overrideDemo" to "Use host override", "entitlement" to "Entitlement",
                "active" to "Active", "inactive" to "Inactive",
                "subscription" to "Subscription", "lifetime" to "Lifetime",
                "products" to "Products", "noProducts" to "No products available. Try again.",
                "reload" to "Reload products", "restore" to "Restore purchases",
                "redeem" to "Redeem offer code", "purchaseSuccess" to "Purchase completed.",
                "purchasePending" to "Purchase is awaiting approval.",
                "purchaseCancelled" to "Purchase cancelled.", "restored" to "Purchases restored.",
                "nothingToRestore" to "No active purchases found.",
                "busy" to "Please wait for the current operation.",
                "unknownProduct" to "This product is unavailable.",
                "alreadyOwned" to "You already have access.",
                "unverified" to "The purchase could not be verified.",
                "unknownError" to "Something went wrong. Try again.",
            ),
            "zh-Hans" to mapOf(
                "demoTitle" to "VIP 购买演示", "language" to "语言", "systemLanguage" to "跟随系统",
                "overrideDemo" to "使用主应用覆盖文案", "entitlement" to "权益",
                "active" to "有效", "inactive" to "未生效", "subscription" to "订阅",
                "lifetime" to "永久购买", "products" to "商品", "noProducts" to "暂无可用商品，请重试。",
                "reload" to "重新加载商品", "restore" to "恢复购买", "redeem" to "兑换优惠码",
                "purchaseSuccess" to "购买成功。", "purchasePending" to "购买正在等待批准。",
                "purchaseCancelled" to "购买已取消。", "restored" to "已恢复购买。",
                "nothingToRestore" to "未找到有效购买。", "busy" to "请等待当前操作完成。",
                "unknownProduct" to "此商品不可用。", "alreadyOwned" to "您已拥有此权益。",
                "unverified" to "无法验证购买。", "unknownError" to "操作失败，请重试。",
            ),
            "zh-Hant" to mapOf(
                "demoTitle" to "VIP 購買示範", "language" to "語言", "systemLanguage" to "跟隨系統",
                "overrideDemo" to "使用主 App 覆寫文案", "entitlement" to "權益",
                "active" to "有效", "inactive" to "未生效", "subscription" to "訂閱",
                "lifetime" to "永久購買", "products" to "商品", "noProducts" to "暫無可用商品，請重試。",
                "reload" to "重新載入商品", "restore" to "恢復購買", "redeem" to "兌換優惠碼",
                "purchaseSuccess" to "購買成功。", "purchasePending" to "購買正在等待批准。",
                "purchaseCancelled" to "購買已取消。", "restored" to "已恢復購買。",
                "nothingToRestore" to "找不到有效購買。", "busy" to "請等待目前操作完成。",
                "unknownProduct" to "此商品無法使用。", "alreadyOwned" to "您已擁有此權益。",
                "unverified" to "無法驗證購買。", "unknownError" to "操作失敗，請重試。",
            ),
            "ja" to mapOf(
                "demoTitle" to "VIP購入デモ", "language" to "言語", "systemLanguage" to "システムに従う",
                "overrideDemo" to "ホストの文言を使用", "entitlement" to "利用権", "active" to "有効",
                "inactive" to "無効", "subscription" to "サブスクリプション", "lifetime" to "買い切り",
                "products" to "商品", "noProducts" to "商品がありません。もう一度お試しください。",
                "reload" to "商品を再読み込み", "restore" to "購入を復元",
                "redeem" to "オファーコードを使う", "purchaseSuccess" to "購入が完了しました。",
                "purchasePending" to "購入は承認待ちです。", "purchaseCancelled" to "購入をキャンセルしました。",
                "restored" to "購入を復元しました。", "nothingToRestore" to "有効な購入が見つかりません。",
                "busy" to "現在の処理が終わるまでお待ちください。", "unknownProduct" to "この商品は利用できません。",
                "alreadyOwned" to "すでに利用権があります。", "unverified" to "購入を確認できませんでした。",
                "unknownError" to "エラーが発生しました。再度お試しください。",
            ),
            "ko" to mapOf(
                "demoTitle" to "VIP 구매 데모", "language" to "언어", "systemLanguage" to "시스템 설정",
                "overrideDemo" to "호스트 문구 사용", "entitlement" to "이용 권한", "active" to "활성",
                "inactive" to "비활성", "subscription" to "구독", "lifetime" to "평생 구매",
                "products" to "상품", "noProducts" to "상품이 없습니다. 다시 시도하세요.",
                "reload" to "상품 다시 불러오기", "restore" to "구매 복원", "redeem" to "혜택 코드 사용",
                "purchaseSuccess" to "구매가 완료되었습니다.", "purchasePending" to "구매 승인을 기다리는 중입니다.",
                "purchaseCancelled" to "구매가 취소되었습니다.", "restored" to "구매를 복원했습니다.",
                "nothingToRestore" to "활성 구매를 찾을 수 없습니다.", "busy" to "현재 작업이 완료될 때까지 기다려 주세요.",
                "unknownProduct" to "이 상품을 사용할 수 없습니다.", "alreadyOwned" to "이미 이용 권한이 있습니다.",
                "unverified" to "구매를 확인할 수 없습니다.", "unknownError" to "오류가 발생했습니다. 다시 시도하세요.",
            ),
            "fr" to mapOf(
                "demoTitle" to "Démo d’achat VIP", "language" to "Langue", "systemLanguage" to "Système",
                "overrideDemo" to "Utiliser le texte de l’app", "entitlement" to "Droits",
                "active" to "Actif", "inactive" to "Inactif", "subscription" to "Abonnement",
                "lifetime" to "Achat à vie", "products" to "Produits",
                "noProducts" to "Aucun produit disponible. Réessayez.",
                "reload" to "Recharger les produits", "restore" to "Restaurer les achats",
                "redeem" to "Utiliser un code d’offre", "purchaseSuccess" to "Achat effectué.",
                "purchasePending" to "L’achat attend une approbation.",
                "purchaseCancelled" to "Achat annulé.", "restored" to "Achats restaurés.",
                "nothingToRestore" to "Aucun achat actif trouvé.",
                "busy" to "Attendez la fin de l’opération.",
                "unknownProduct" to "Ce produit est indisponible.",
                "alreadyOwned" to "Vous avez déjà accès.",
                "unverified" to "Impossible de vérifier l’achat.",
                "unknownError" to "Une erreur s’est produite. Réessayez.",
            ),
            "de" to mapOf(
                "demoTitle" to "VIP-Kauf Demo", "language" to "Sprache", "systemLanguage" to "System",
                "overrideDemo" to "App-Text verwenden", "entitlement" to "Berechtigung",
                "active" to "Aktiv", "inactive" to "Inaktiv", "subscription" to "Abonnement",
                "lifetime" to "Dauerkauf", "products" to "Produkte",
                "noProducts" to "Keine Produkte verfügbar. Erneut versuchen.",
                "reload" to "Produkte neu laden", "restore" to "Käufe wiederherstellen",
                "redeem" to "Angebotscode einlösen", "purchaseSuccess" to "Kauf abgeschlossen.",
                "purchasePending" to "Kauf wartet auf Genehmigung.",
                "purchaseCancelled" to "Kauf abgebrochen.", "restored" to "Käufe wiederhergestellt.",
                "nothingToRestore" to "Keine aktiven Käufe gefunden.",
                "busy" to "Aktuellen Vorgang abwarten.",
                "unknownProduct" to "Dieses Produkt ist nicht verfügbar.",
                "alreadyOwned" to "Sie haben bereits Zugriff.",
                "unverified" to "Kauf konnte nicht überprüft werden.",
                "unknownError" to "Ein Fehler ist aufgetreten. Erneut versuchen.",
            ),
            "es" to mapOf(
                "demoTitle" to "Demo de compra VIP", "language" to "Idioma", "systemLanguage" to "Sistema",
                "overrideDemo" to "Usar texto de la app", "entitlement" to "Acceso",
                "active" to "Activo", "inactive" to "Inactivo", "subscription" to "Suscripción",
                "lifetime" to "Compra permanente", "products" to "Productos",
                "noProducts" to "No hay productos disponibles. Inténtalo de nuevo.",
                "reload" to "Recargar productos", "restore" to "Restaurar compras",
                "redeem" to "Canjear código de oferta", "purchaseSuccess" to "Compra completada.",
                "purchasePending" to "La compra espera aprobación.",
                "purchaseCancelled" to "Compra cancelada.", "restored" to "Compras restauradas.",
                "nothingToRestore" to "No se encontraron compras activas.",
                "busy" to "Espera a que termine la operación.",
                "unknownProduct" to "Este producto no está disponible.", "alreadyOwned" to "Ya tienes acceso.",
                "unverified" to "No se pudo verificar la compra.",
                "unknownError" to "Se produjo un error. Inténtalo de nuevo.",
            ),
            "pt" to mapOf(
                "demoTitle" to "Demo de compra VIP", "language" to "Idioma", "systemLanguage" to "Sistema",
                "overrideDemo" to "Usar texto do app", "entitlement" to "Acesso", "active" to "Ativo",
                "inactive" to "Inativo", "subscription" to "Assinatura", "lifetime" to "Compra vitalícia",
                "products" to "Produtos", "noProducts" to "Nenhum produto disponível. Tente novamente.",
                "reload" to "Recarregar produtos", "restore" to "Restaurar compras",
                "redeem" to "Resgatar código de oferta", "purchaseSuccess" to "Compra concluída.",
                "purchasePending" to "A compra aguarda aprovação.",
                "purchaseCancelled" to "Compra cancelada.", "restored" to "Compras restauradas.",
                "nothingToRestore" to "Nenhuma compra ativa encontrada.",
                "busy" to "Aguarde a operação atual.",
                "unknownProduct" to "Este produto está indisponível.", "alreadyOwned" to "Você já tem acesso.",
                "unverified" to "Não foi possível verificar a compra.",
                "unknownError" to "Ocorreu um erro. Tente novamente.",
            ),
            "it" to mapOf(
                "demoTitle" to "Demo acquisto VIP", "language" to "Lingua", "systemLanguage" to "Sistema",
                "overrideDemo" to "Usa testo dell’app", "entitlement" to "Diritto", "active" to "Attivo",
                "inactive" to "Non attivo", "subscription" to "Abbonamento", "lifetime" to "Acquisto a vita",
                "products" to "Prodotti", "noProducts" to "Nessun prodotto disponibile. Riprova.",
                "reload" to "Ricarica prodotti", "restore" to "Ripristina acquisti",
                "redeem" to "Riscatta codice offerta", "purchaseSuccess" to "Acquisto completato.",
                "purchasePending" to "L’acquisto è in attesa di approvazione.",
                "purchaseCancelled" to "Acquisto annullato.", "restored" to "Acquisti ripristinati.",
                "nothingToRestore" to "Nessun acquisto attivo trovato.",
                "busy" to "Attendi il completamento dell’operazione.",
                "unknownProduct" to "Questo prodotto non è disponibile.", "alreadyOwned" to "Hai già accesso.",
                "unverified" to "Impossibile verificare l’acquisto.",
                "unknownError" to "Si è verificato un errore. Riprova.",
            ),
        )

        /**
         * This reports whether a language has its own entry for a key, which text() cannot reveal
         * because it silently falls back to English or the id. An unknown language gives false
         * instead of throwing.
         */
        internal fun hasTranslation(language: String, key: Key): Boolean =
            translations[language]?.containsKey(key.id) == true

        /** Picks the first supported language among the preferences, falling back to English. */
        fun selectLanguage(preferences: List<String>): String =
            preferences.firstNotNullOfOrNull(::match) ?: "en"

        /**
         * This normalizes one locale identifier to a supported tag, or returns null so
         * selectLanguage moves on to the next preference.
         */
        private fun match(identifier: String): String? {
            // Underscores become hyphens, so Java-style "zh_TW" and BCP 47 "zh-TW" split alike.
            // Locale.ROOT lowercasing keeps the result independent of the device locale. Filtering
            // out empty pieces drops the blanks left by doubled or trailing separators.
            val parts = identifier.replace('_', '-').lowercase(Locale.ROOT)
                .split('-').filter { it.isNotEmpty() }
            // An empty or all-separator identifier has no subtags and is rejected here.
            val language = parts.firstOrNull() ?: return null
            // The branches are checked in order, so an explicit script subtag beats a region. For
            // example, "zh-Hans-HK" gives zh-Hans, not zh-Hant.
            return when {
                // An example: "zh-Hant-CN" splits into zh, hant, cn and resolves to zh-Hant
                // despite the mainland region.
                language == "zh" && parts.contains("hant") -> "zh-Hant"
                language == "zh" && parts.contains("hans") -> "zh-Hans"
                // With no script subtag, the Taiwan, Hong Kong and Macau region codes select
                // traditional characters. For example, "zh_TW" becomes zh, tw and then zh-Hant.
                language == "zh" && parts.any { it in setOf("tw", "hk", "mo") } -> "zh-Hant"
                // Any other Chinese tag, including a bare "zh" or "zh-CN", defaults to simplified.
                language == "zh" -> "zh-Hans"
                // Only the lowercased first subtag is compared, so "fr-CA" and "DE-at" match "fr"
                // and "de". A tag like "en-GB" becomes plain "en".
                language in supportedLanguages -> language
                else -> null
            }
        }

        /**
         * The list is built by index because LocaleList is not a Kotlin Iterable. toLanguageTag
         * yields hyphenated BCP 47 tags, and the list keeps the user's preference order. An empty
         * list makes selectLanguage return "en".
         */
        private fun systemLanguages(): List<String> =
            LocaleList.getDefault().let { list -> List(list.size()) { list[it].toLanguageTag() } }
    }
}
