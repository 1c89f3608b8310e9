/*
 * Translates a fixed set of UI keys into the language chosen in AppLanguage, separate from the
 * device locale. Each key maps to one array of translations, and t picks the entry whose position
 * equals the active language's enum ordinal. Because AppLanguage.current is backed by Compose
 * state, a composable that calls t re-renders after select or useDeviceLanguage. Until
 * AppLanguage.init runs, current is still KO, so every lookup returns the Korean text.
 */
package com.belretra.pulsar.i18n

/**
 * Localization table keyed by the in-app [AppLanguage] rather than the
 * device language, so the two are independent.
 *
 * Order of languages is KO, EN, RU, ZH, JA, ES, AR, FR, HI, PT, ID, DE —
 * matching the [AppLanguage] ordinals.
 *
 * Keys not in the table are returned as-is; a row too short for the current
 * language falls back to the Korean string.
 */
object Strings {

    /**
     * Every row shown has exactly twelve entries, one per AppLanguage constant, in declaration
     * order. Nothing checks this alignment at runtime. If a row is reordered or an entry is
     * skipped, the wrong language's text is returned and no error is raised. When a language is
     * appended to the enum, each row needs a new entry at the matching index; otherwise that
     * language shows Korean text.
     */
    private val table: Map<String, Array<String>> = mapOf(
        "chat" to arrayOf("보안 채팅", "Secure Chat", "Защищённый чат", "安全聊天",
            "セキュアチャット", "Chat seguro", "دردشة آمنة", "Chat sécurisé",
            "सुरक्षित चैट", "Chat seguro", "Obrolan Aman", "Sicherer Chat"),
        "ptt" to arrayOf("무전기", "Walkie-Talkie", "Рация", "对讲",
            "トランシーバー", "Walkie", "لاسلكي", "Talkie-walkie",
            "वॉकी-टॉकी", "Rádio", "Walkie-talkie", "Funkgerät"),
        "radar" to arrayOf("SOS 레이더", "SOS Radar", "SOS-радар", "SOS 雷达",
            "SOSレーダー", "Radar SOS", "رادار SOS", "Radar SOS",
            "SOS रडार", "Radar SOS", "Radar SOS", "SOS-Radar"),
        "security" to arrayOf("보안·전력", "Security", "Безопасность", "安全·电量",
            "セキュリティ", "Seguridad", "الأمان", "Sécurité",
            "सुरक्षा", "Segurança", "Keamanan", "Sicherheit"),
        "panic" to arrayOf("위장 복귀", "Back to cover", "В укрытие", "返回伪装",
            "偽装に戻る", "Volver al disfraz", "عودة للتمويه", "Retour au leurre",
            "कवर पर लौटें", "Voltar ao disfarce", "Kembali ke samaran", "Zurück zur Tarnung"),
        "send" to arrayOf("전송", "Send", "Отправить", "发送",
            "送信", "Enviar", "إرسال", "Envoyer",
            "भेजें", "Enviar", "Kirim", "Senden"),
        "close" to arrayOf("닫기", "Close", "Закрыть", "关闭",
            "閉じる", "Cerrar", "إغلاق", "Fermer",
            "बंद करें", "Fechar", "Tutup", "Schließen"),
        "connect" to arrayOf("연결", "Connect", "Подключить", "连接",
            "接続", "Conectar", "اتصال", "Connecter",
            "कनेक्ट", "Conectar", "Hubungkan", "Verbinden"),
        "copy" to arrayOf("코드 복사", "Copy code", "Копировать", "复制代码",
            "コードをコピー", "Copiar código", "نسخ الرمز", "Copier le code",
            "कोड कॉपी करें", "Copiar código", "Salin kode", "Code kopieren"),
        "sos" to arrayOf("SOS 비상 비콘 발신", "Send SOS beacon", "Отправить SOS", "发送 SOS 信标",
            "SOSビーコン送信", "Enviar baliza SOS", "إرسال منارة SOS", "Envoyer la balise SOS",
            "SOS बीकन भेजें", "Enviar sinal SOS", "Kirim suar SOS", "SOS-Signal senden"),
        "verified" to arrayOf("검증됨", "VERIFIED", "ПОДПИСАНО", "已验证",
            "検証済み", "VERIFICADO", "موثّق", "VÉRIFIÉ",
            "सत्यापित", "VERIFICADO", "TERVERIFIKASI", "VERIFIZIERT"),
        "unverified" to arrayOf("미검증", "UNVERIFIED", "БЕЗ ПОДПИСИ", "未验证",
            "未検証", "SIN VERIFICAR", "غير موثّق", "NON VÉRIFIÉ",
            "असत्यापित", "NÃO VERIFICADO", "TIDAK TERVERIFIKASI", "UNVERIFIZIERT"),
        "language" to arrayOf("언어", "Language", "Язык", "语言",
            "言語", "Idioma", "اللغة", "Langue",
            "भाषा", "Idioma", "Bahasa", "Sprache"),
        "survival" to arrayOf("생존 모드", "Survival mode", "Режим выживания", "生存模式",
            "サバイバルモード", "Modo supervivencia", "وضع النجاة", "Mode survie",
            "सर्वाइवल मोड", "Modo sobrevivência", "Mode bertahan", "Überlebensmodus"),
        "invite" to arrayOf("새 1:1 초대", "New 1:1 invite", "Приглашение 1:1", "新建一对一邀请",
            "1:1招待", "Invitación 1:1", "دعوة فردية", "Invitation 1:1",
            "नया 1:1 निमंत्रण", "Convite 1:1", "Undangan 1:1", "Neue 1:1-Einladung"),
        "scan" to arrayOf("QR 스캔", "Scan QR", "Сканировать QR", "扫描二维码",
            "QRスキャン", "Escanear QR", "مسح QR", "Scanner QR",
            "QR स्कैन करें", "Escanear QR", "Pindai QR", "QR scannen"),
        "distance" to arrayOf("거리", "Distance", "Расстояние", "距离",
            "距離", "Distancia", "المسافة", "Distance",
            "दूरी", "Distância", "Jarak", "Entfernung"),
        "auto" to arrayOf("자동 폴백", "Auto fallback", "Авто-резерв", "自动切换",
            "自動フォールバック", "Respaldo automático", "تبديل تلقائي", "Repli automatique",
            "ऑटो फ़ॉलबैक", "Fallback automático", "Fallback otomatis", "Auto-Fallback"),
        "power" to arrayOf("전력", "Power", "Питание", "电量",
            "電力", "Energía", "الطاقة", "Énergie",
            "पावर", "Energia", "Daya", "Energie"),
        "codebook" to arrayOf("코드북", "Codebook", "Кодекс", "代码本",
            "コードブック", "Libro de códigos", "دليل الرموز", "Codebook",
            "कोडबुक", "Livro de códigos", "Buku kode", "Codebuch"),
        "fieldtest" to arrayOf("필드 테스트", "Field test", "Полевой тест", "现场测试",
            "フィールドテスト", "Prueba de campo", "اختبار ميداني", "Test terrain",
            "फ़ील्ड टेस्ट", "Teste de campo", "Uji lapangan", "Feldtest"),
        "videocall" to arrayOf("영상통화", "Video call", "Видеозвонок", "视频通话",
            "ビデオ通話", "Videollamada", "مكالمة فيديو", "Appel visio",
            "वीडियो कॉल", "Chamada de vídeo", "Panggilan video", "Videoanruf")
    )

    /**
     * Returns the translation of key for the active language. For example, with AR selected
     * (ordinal 6), t("send") returns "إرسال", and with DE selected (ordinal 11), t("close")
     * returns "Schließen".
     */
    fun t(key: String): String {
        // A missing key returns the key itself, so t("settings") shows the literal "settings" in
        // every language instead of failing.
        val row = table[key] ?: return key
        // The ordinal is the position of the constant in the enum declaration, not its code
        // string. Inserting a new constant in the middle of the enum would shift the lookup for
        // every later language in every row.
        val i = AppLanguage.current.ordinal
        // The bounds check is what turns a short row into the Korean fallback. For example, if a
        // row had only five entries and DE (ordinal 11) were active, 11 is outside indices 0..4,
        // so row[0] is returned. An ordinal is never negative.
        return if (i in row.indices) row[i] else row[0]
    }
}
