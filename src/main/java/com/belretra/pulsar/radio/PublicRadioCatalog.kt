/*
 * A fixed, in-memory catalog of radio stations, receivers and official feeds, sorted under four
 * group keys that each carry a display label, with lookups over that list. Every entry is built
 * once into channels, and byId, inGroup and legalAudit scan that same list from the start on each
 * call, with no index or cache. groups holds the keys that inGroup matches against each entry's
 * group field. Every entry marked streamable carries a streamUrl, a searchName, or both. No entry
 * marked not streamable carries either.
 */
package com.belretra.pulsar.radio

import com.belretra.pulsar.core.PublicRadioChannel
import com.belretra.pulsar.core.PublicRadioKind

/**
 * Being a Kotlin object, this is a single instance whose properties are built on first access and
 * then shared by all callers. Both lists are read-only Lists, and no member here writes to them,
 * so every lookup sees the same 40 entries in declaration order. Adding a channel means adding one
 * constructor call to channels. Nothing else has to be registered, as long as its group is one of
 * the keys in groups.
 */
object PublicRadioCatalog {

    /**
     * Each pair maps a group key (first) to its emoji-prefixed display label (second). The keys
     * are the exact strings stored in each channel's group field: cosmic has 2 entries, kr 13,
     * world 9 and sdr 16, which is all 40. Calling inGroup with each first component therefore
     * reaches every channel once. Nothing checks that a channel's group appears here, so an entry
     * given a new key would be missed by any walk over this list until a pair is added for it.
     */
    val groups = listOf(
        "cosmic" to "🌌 우주",
        "kr"     to "🇰🇷 국내",
        "world"  to "🌍 단파·국제",
        "sdr"    to "📡 SDR·기상·우주",
    )

    /**
     * Declaration order matters: inGroup and legalAudit return channels in this order, and byId
     * returns the earlier of two entries that share an id, so ids must stay unique. streamUrl,
     * searchName and countryCode are set only on some entries; the rest take the constructor's
     * defaults.
     */
    val channels: List<PublicRadioChannel> = listOf(

        // ── 우주 ──────────────────────────────────────────────────────────────

        PublicRadioChannel(
            id          = "cosmic",
            group       = "cosmic",
            name        = "Deep Space Cosmic Noise",
            frequency   = "1420.4 MHz",
            band        = "UHF · 수소선",
            country     = "심우주",
            kind        = PublicRadioKind.COSMIC,
            legalSource = "자체 합성 (NASA 우주전파 배경)",
            sourceUrl   = "https://science.nasa.gov/",
            streamable  = false,
        ),

        PublicRadioChannel(
            id          = "cosmic-pulsar",
            group       = "cosmic",
            name        = "Pulsar B1919+21 재현음",
            frequency   = "1.4 GHz · CP 1919",
            band        = "UHF · 펄서 주기 1.337s",
            country     = "심우주",
            kind        = PublicRadioKind.COSMIC,
            legalSource = "자체 합성 (공개 천문 데이터 기반)",
            sourceUrl   = "https://www.jb.man.ac.uk/research/pulsar/",
            streamable  = false,
        ),

        // ── 국내 ──────────────────────────────────────────────────────────────

        PublicRadioChannel(
            id            = "kbs1",
            group         = "kr",
            name          = "KBS 1라디오",
            frequency     = "97.3 MHz / AM 711",
            band          = "FM/AM · 공영",
            country       = "대한민국",
            kind          = PublicRadioKind.PUBLIC,
            legalSource   = "KBS 공식",
            sourceUrl     = "https://radio.kbs.co.kr/",
            searchName    = "KBS",
            countryCode   = "KR",
            streamable    = true,
        ),

        PublicRadioChannel(
            id            = "kbs2",
            group         = "kr",
            name          = "KBS 해피FM (2라디오)",
            frequency     = "106.1 MHz",
            band          = "FM · 공영",
            country       = "대한민국",
            kind          = PublicRadioKind.PUBLIC,
            legalSource   = "KBS 공식",
            sourceUrl     = "https://radio.kbs.co.kr/",
            searchName    = "KBS Happy FM",
            countryCode   = "KR",
            streamable    = true,
        ),

        PublicRadioChannel(
            id            = "kbs-classic",
            group         = "kr",
            name          = "KBS 클래식FM (1FM)",
            frequency     = "93.1 MHz",
            band          = "FM · 공영",
            country       = "대한민국",
            kind          = PublicRadioKind.PUBLIC,
            legalSource   = "KBS 공식",
            sourceUrl     = "https://radio.kbs.co.kr/",
            searchName    = "KBS Classic FM",
            countryCode   = "KR",
            streamable    = true,
        ),

        PublicRadioChannel(
            id            = "mbc",
            group         = "kr",
            name          = "MBC 표준FM",
            frequency     = "95.9 MHz",
            band          = "FM · 공개",
            country       = "대한민국",
            kind          = PublicRadioKind.PUBLIC,
            legalSource   = "MBC 공식",
            sourceUrl     = "https://www.imbc.com/broad/radio/standard/",
            searchName    = "MBC 표준FM",
            countryCode   = "KR",
            streamable    = true,
        ),

        PublicRadioChannel(
            id            = "mbc-fm4u",
            group         = "kr",
            name          = "MBC FM4U",
            frequency     = "91.9 MHz",
            band          = "FM · 음악",
            country       = "대한민국",
            kind          = PublicRadioKind.PUBLIC,
            legalSource   = "MBC 공식",
            sourceUrl     = "https://www.imbc.com/broad/radio/fm4u/",
            searchName    = "MBC FM4U",
            countryCode   = "KR",
            streamable    = true,
        ),

        PublicRadioChannel(
            id            = "sbs",
            group         = "kr",
            name          = "SBS 러브FM",
            frequency     = "103.5 MHz",
            band          = "FM · 공개",
            country       = "대한민국",
            kind          = PublicRadioKind.PUBLIC,
            legalSource   = "SBS 공식",
            sourceUrl     = "https://radio.sbs.co.kr/",
            searchName    = "SBS Love FM",
            countryCode   = "KR",
            streamable    = true,
        ),

        PublicRadioChannel(
            id            = "sbs-power",
            group         = "kr",
            name          = "SBS 파워FM",
            frequency     = "107.7 MHz",
            band          = "FM · 음악",
            country       = "대한민국",
            kind          = PublicRadioKind.PUBLIC,
            legalSource   = "SBS 공식",
            sourceUrl     = "https://radio.sbs.co.kr/",
            searchName    = "SBS Power FM",
            countryCode   = "KR",
            streamable    = true,
        ),

        PublicRadioChannel(
            id          = "tbs",
            group       = "kr",
            name        = "TBS 교통방송 FM 95.1",
            frequency   = "95.1 MHz",
            band        = "FM · 서울시공영",
            country     = "대한민국",
            kind        = PublicRadioKind.PUBLIC,
            legalSource = "TBS 공식",
            sourceUrl   = "https://tbs.seoul.kr/",
            streamUrl   = "https://cdnfm.tbs.seoul.kr/tbs/_definst_/tbs_fm_web_360.smil/chunklist.m3u8",
            searchName    = "TBS FM",
            countryCode   = "KR",
            streamable  = true,
        ),

        PublicRadioChannel(
            id          = "ytn",
            group       = "kr",
            name        = "YTN 라디오",
            frequency   = "94.5 MHz",
            band        = "FM · 뉴스",
            country     = "대한민국",
            kind        = PublicRadioKind.PUBLIC,
            legalSource = "YTN 공식",
            sourceUrl   = "https://www.ytn.co.kr/radio/",
            streamUrl   = "https://radiolive.ytn.co.kr/radio/_definst_/20211118_fmlive/playlist.m3u8",
            searchName    = "YTN Radio",
            countryCode   = "KR",
            streamable  = true,
        ),

        PublicRadioChannel(
            id          = "cbs",
            group       = "kr",
            name        = "CBS 음악FM",
            frequency   = "93.9 MHz",
            band        = "FM · 공개",
            country     = "대한민국",
            kind        = PublicRadioKind.PUBLIC,
            legalSource = "CBS 공식",
            sourceUrl   = "https://www.cbs.co.kr/radio/",
            streamUrl   = "https://m-aac.cbs.co.kr/cbs939/_definst_/cbs939.stream/playlist.m3u8",
            searchName    = "CBS 음악 FM",
            countryCode   = "KR",
            streamable  = true,
        ),

        PublicRadioChannel(
            id          = "ebs",
            group       = "kr",
            name        = "EBS FM",
            frequency   = "104.5 MHz",
            band        = "FM · 교육공영",
            country     = "대한민국",
            kind        = PublicRadioKind.PUBLIC,
            legalSource = "EBS 공식",
            sourceUrl   = "https://www.ebs.co.kr/radio/fm",
            streamUrl   = "https://ebsonair.ebs.co.kr/fmradiofamilypc/familypc1m/playlist.m3u8",
            searchName    = "EBS FM",
            countryCode   = "KR",
            streamable  = true,
        ),

        PublicRadioChannel(
            id          = "gugak",
            group       = "kr",
            name        = "국악방송 국악FM",
            frequency   = "99.1 MHz",
            band        = "FM · 공영",
            country     = "대한민국",
            kind        = PublicRadioKind.PUBLIC,
            legalSource = "국악방송 공식",
            sourceUrl   = "https://www.gugakfm.co.kr/",
            streamUrl   = "https://mgugaklive.nowcdn.co.kr/gugakradio/gugakradio.stream/playlist.m3u8",
            searchName    = "Gugak",
            countryCode   = "KR",
            streamable  = true,
        ),

        PublicRadioChannel(
            id          = "ktv",
            group       = "kr",
            name        = "KTV 국민방송 (공개 정책방송)",
            frequency   = "공식 공개 채널",
            band        = "TV · 정책공영",
            country     = "대한민국",
            kind        = PublicRadioKind.OFFICIAL_FEED,
            legalSource = "KTV 공식",
            sourceUrl   = "https://www.ktv.go.kr/",
            streamable  = false,
        ),

        // ── 단파·국제 ────────────────────────────────────────────────────────

        PublicRadioChannel(
            id          = "bbc",
            group       = "world",
            name        = "BBC World Service",
            frequency   = "198 kHz LW / 단파",
            band        = "LW/SW · 국제공영",
            country     = "영국",
            kind        = PublicRadioKind.PUBLIC,
            legalSource = "BBC 공식",
            sourceUrl   = "https://www.bbc.co.uk/worldserviceradio",
            streamUrl   = "https://stream.live.vc.bbcmedia.co.uk/bbc_world_service",
            streamable  = true,
        ),

        PublicRadioChannel(
            id          = "voa",
            group       = "world",
            name        = "VOA News (Voice of America)",
            frequency   = "단파 · 7/9/15 MHz 대",
            band        = "SW · 공개뉴스",
            country     = "미국",
            kind        = PublicRadioKind.PUBLIC,
            legalSource = "VOA 공식 (미 공영)",
            sourceUrl   = "https://www.voanews.com/",
            searchName    = "VOA",
            countryCode   = "US",
            streamable    = true,
        ),

        PublicRadioChannel(
            id          = "nhk",
            group       = "world",
            name        = "NHK WORLD-JAPAN Radio",
            frequency   = "단파 17,830 kHz",
            band        = "SW · 국제공영",
            country     = "일본",
            kind        = PublicRadioKind.PUBLIC,
            legalSource = "NHK 공식",
            sourceUrl   = "https://www3.nhk.or.jp/nhkworld/en/radio/",
            streamUrl   = "https://nhkworld-radio.nhkworld.jp/hls/live/nhkworld-radio-media2/index.m3u8",
            streamable  = true,
        ),

        PublicRadioChannel(
            id          = "dw",
            group       = "world",
            name        = "DW Deutsche Welle",
            frequency   = "단파 · 위성 · 웹",
            band        = "SW · 국제공영",
            country     = "독일",
            kind        = PublicRadioKind.PUBLIC,
            legalSource = "DW 공식",
            sourceUrl   = "https://www.dw.com/en/live-tv/channel-english",
            searchName    = "Deutsche Welle",
            countryCode   = "DE",
            streamable    = true,
        ),

        PublicRadioChannel(
            id          = "rfi",
            group       = "world",
            name        = "RFI Monde",
            frequency   = "단파 · FM 89",
            band        = "SW · 국제공영",
            country     = "프랑스",
            kind        = PublicRadioKind.PUBLIC,
            legalSource = "RFI 공식",
            sourceUrl   = "https://www.rfi.fr/",
            searchName    = "RFI",
            countryCode   = "FR",
            streamable    = true,
        ),

        PublicRadioChannel(
            id          = "rfa",
            group       = "world",
            name        = "Radio Free Asia (공개 뉴스)",
            frequency   = "단파 · 웹 스트림",
            band        = "SW · 공개뉴스",
            country     = "미국",
            kind        = PublicRadioKind.PUBLIC,
            legalSource = "RFA 공식 공개 방송",
            sourceUrl   = "https://www.rfa.org/",
            searchName    = "Radio Free Asia",
            countryCode   = "US",
            streamable    = true,
        ),

        PublicRadioChannel(
            id          = "abc-ra",
            group       = "world",
            name        = "ABC Radio Australia",
            frequency   = "단파 · 위성",
            band        = "SW · 국제공영",
            country     = "호주",
            kind        = PublicRadioKind.PUBLIC,
            legalSource = "ABC 공식",
            sourceUrl   = "https://www.abc.net.au/radio-australia/",
            searchName    = "ABC Radio Australia",
            countryCode   = "AU",
            streamable    = true,
        ),

        PublicRadioChannel(
            id          = "cbc",
            group       = "world",
            name        = "CBC Radio One",
            frequency   = "웹 · 위성",
            band        = "WEB · 공영",
            country     = "캐나다",
            kind        = PublicRadioKind.PUBLIC,
            legalSource = "CBC 공식",
            sourceUrl   = "https://www.cbc.ca/listen/live-radio",
            searchName    = "CBC Radio One",
            countryCode   = "CA",
            streamable    = true,
        ),

        PublicRadioChannel(
            id          = "npr",
            group       = "world",
            name        = "NPR 24 Hour Program",
            frequency   = "인터넷 스트림",
            band        = "WEB · 공공라디오",
            country     = "미국",
            kind        = PublicRadioKind.PUBLIC,
            legalSource = "NPR 공식",
            sourceUrl   = "https://www.npr.org/",
            streamUrl   = "https://npr-ice.streamguys1.com/live.mp3",
            streamable  = true,
        ),

        // ── SDR·기상·우주 ────────────────────────────────────────────────────

        PublicRadioChannel(
            id          = "websdr-twente",
            group       = "sdr",
            name        = "Univ. of Twente WebSDR",
            frequency   = "0–29 MHz HF",
            band        = "HF · 아마추어공개",
            country     = "네덜란드",
            kind        = PublicRadioKind.PUBLIC_SDR,
            legalSource = "Univ. of Twente 공개 수신소",
            sourceUrl   = "http://websdr.ewi.utwente.nl:8901/",
            streamable  = false,
        ),

        PublicRadioChannel(
            id          = "websdr-utah",
            group       = "sdr",
            name        = "Utah WebSDR (미국)",
            frequency   = "1.8–30 MHz HF",
            band        = "HF · 아마추어공개",
            country     = "미국",
            kind        = PublicRadioKind.PUBLIC_SDR,
            legalSource = "websdr.org 공개 수신소",
            sourceUrl   = "https://www.websdr.org/",
            streamable  = false,
        ),

        PublicRadioChannel(
            id          = "kiwisdr",
            group       = "sdr",
            name        = "KiwiSDR 공개 수신소 (한국 포함)",
            frequency   = "10 kHz–30 MHz",
            band        = "HF · 공개 지도",
            country     = "글로벌",
            kind        = PublicRadioKind.PUBLIC_SDR,
            legalSource = "kiwisdr.com 공개 수신소 지도",
            sourceUrl   = "http://kiwisdr.com/public/",
            streamable  = false,
        ),

        PublicRadioChannel(
            id          = "websdr-org",
            group       = "sdr",
            name        = "WebSDR 디렉토리",
            frequency   = "전 세계 공개 수신소",
            band        = "HF · 공개",
            country     = "글로벌",
            kind        = PublicRadioKind.PUBLIC_SDR,
            legalSource = "websdr.org",
            sourceUrl   = "https://www.websdr.org/",
            streamable  = false,
        ),

        PublicRadioChannel(
            id          = "liveatc-rksi",
            group       = "sdr",
            name        = "LiveATC 인천 RKSI",
            frequency   = "118.7 MHz AM",
            band        = "VHF AM · 공개 항공관제",
            country     = "대한민국",
            kind        = PublicRadioKind.PUBLIC_ATC,
            legalSource = "LiveATC 공개 중계",
            sourceUrl   = "https://www.liveatc.net/search/?icao=RKSI",
            streamable  = false,
        ),

        PublicRadioChannel(
            id          = "liveatc-rkss",
            group       = "sdr",
            name        = "LiveATC 김포 RKSS",
            frequency   = "118.1 MHz AM",
            band        = "VHF AM · 공개 항공관제",
            country     = "대한민국",
            kind        = PublicRadioKind.PUBLIC_ATC,
            legalSource = "LiveATC 공개 중계",
            sourceUrl   = "https://www.liveatc.net/search/?icao=RKSS",
            streamable  = false,
        ),

        PublicRadioChannel(
            id          = "noaa-nwr",
            group       = "sdr",
            name        = "NOAA Weather Radio WX1–WX7",
            frequency   = "162.400–162.550 MHz",
            band        = "VHF · 기상공개",
            country     = "미국",
            kind        = PublicRadioKind.PUBLIC_WX,
            legalSource = "NOAA/NWS 공식",
            sourceUrl   = "https://www.weather.gov/nwr/",
            streamUrl   = "https://wxradio.org/NY-NewYorkCity-KWO35",
            streamable  = true,
        ),

        PublicRadioChannel(
            id          = "kma-warning",
            group       = "sdr",
            name        = "기상청 기상특보",
            frequency   = "공식 공개 피드",
            band        = "WX · 공식특보",
            country     = "대한민국",
            kind        = PublicRadioKind.OFFICIAL_FEED,
            legalSource = "기상청 공식",
            sourceUrl   = "https://www.weather.go.kr/w/wnuri-fct/weather/warning.do",
            streamable  = false,
        ),

        PublicRadioChannel(
            id          = "mois-sms",
            group       = "sdr",
            name        = "행정안전부 긴급재난문자",
            frequency   = "공식 공개 피드",
            band        = "EMG · 공식재난",
            country     = "대한민국",
            kind        = PublicRadioKind.OFFICIAL_FEED,
            legalSource = "행정안전부 공식",
            sourceUrl   = "https://www.safetydata.go.kr/",
            streamable  = false,
        ),

        PublicRadioChannel(
            id          = "noaa-swpc",
            group       = "sdr",
            name        = "NOAA 우주기상예보센터 (SWPC)",
            frequency   = "공식 공개 피드 · 태양풍",
            band        = "SPACE WX · 공식",
            country     = "미국",
            kind        = PublicRadioKind.OFFICIAL_FEED,
            legalSource = "NOAA SWPC 공식",
            sourceUrl   = "https://www.swpc.noaa.gov/",
            streamable  = false,
        ),

        PublicRadioChannel(
            id          = "iss-voice",
            group       = "sdr",
            name        = "ISS 아마추어 무선 145.800 MHz",
            frequency   = "145.800 MHz FM",
            band        = "VHF · ARISS 공개",
            country     = "궤도",
            kind        = PublicRadioKind.PUBLIC_SDR,
            legalSource = "ARISS 공개 주파수",
            sourceUrl   = "https://www.ariss.org/",
            streamable  = false,
        ),

        PublicRadioChannel(
            id          = "iss-aprs",
            group       = "sdr",
            name        = "ISS APRS 패킷 145.825 MHz",
            frequency   = "145.825 MHz AFSK",
            band        = "VHF · 공개 패킷",
            country     = "궤도",
            kind        = PublicRadioKind.PUBLIC_SDR,
            legalSource = "ARISS 공개 주파수",
            sourceUrl   = "https://www.ariss.org/",
            streamable  = false,
        ),

        PublicRadioChannel(
            id          = "tinygs",
            group       = "sdr",
            name        = "TinyGS LoRa 위성 텔레메트리",
            frequency   = "400–470 MHz LoRa",
            band        = "UHF · 공개 위성 피드",
            country     = "글로벌",
            kind        = PublicRadioKind.PUBLIC_SDR,
            legalSource = "TinyGS 공개 네트워크",
            sourceUrl   = "https://tinygs.com/",
            streamable  = false,
        ),

        PublicRadioChannel(
            id          = "wwv",
            group       = "sdr",
            name        = "WWV 표준시각 (NIST)",
            frequency   = "5 / 10 / 15 MHz",
            band        = "HF · 표준시각",
            country     = "미국",
            kind        = PublicRadioKind.PUBLIC_SDR,
            legalSource = "NIST 공개 표준주파수",
            sourceUrl   = "https://www.nist.gov/pml/time-and-frequency-division/time-distribution/radio-station-wwv",
            streamable  = false,
        ),

        PublicRadioChannel(
            id          = "bpm",
            group       = "sdr",
            name        = "BPM 표준시각 (중국)",
            frequency   = "2.5 / 5 / 10 / 15 MHz",
            band        = "HF · 표준시각",
            country     = "중국",
            kind        = PublicRadioKind.PUBLIC_SDR,
            legalSource = "NTSC 공개 표준주파수",
            sourceUrl   = "http://www.ntsc.ac.cn/",
            streamable  = false,
        ),

        PublicRadioChannel(
            id          = "wefax",
            group       = "sdr",
            name        = "해양 기상팩스 (DWD WeFax)",
            frequency   = "3.8–14 MHz",
            band        = "HF · 공개 기상팩스",
            country     = "독일",
            kind        = PublicRadioKind.PUBLIC_WX,
            legalSource = "DWD 공개 해양기상 방송",
            sourceUrl   = "https://www.dwd.de/EN/specialusers/shipping/broadcast_en.html",
            streamable  = false,
        ),
    )

    /**
     * The match is exact and case-sensitive. The result is null when no entry has that id, so
     * callers must handle a missing channel. Ids and group keys share one naming space without
     * conflict. For example, byId("cosmic") returns the single "Deep Space Cosmic Noise" entry,
     * while inGroup("cosmic") returns both cosmic entries. Each call walks the list until the
     * first hit, so the last entry, "wefax", takes 40 comparisons.
     */
    fun byId(id: String) = channels.firstOrNull { it.id == id }

    /**
     * The result is a new list holding every channel whose group equals the key exactly, in
     * declaration order. For example, inGroup("world") yields bbc, voa, nhk, dw, rfi, rfa, abc-ra,
     * cbc and npr, which is 9 entries. An unknown key, an empty string or a key in a different
     * case such as "KR" yields an empty list, not null. Nothing here checks the key against
     * groups.
     */
    fun inGroup(group: String) = channels.filter { it.group == group }

    /** 불법 채널 감사: 무허가 주파수 키워드가 포함된 채널 id 목록 반환 */
    fun legalAudit(): List<String> {
        // The list mixes Korean and English keywords, and matching is by substring. An English
        // keyword therefore also hits longer words that contain it, such as "scanner" inside
        // "scanners". ignoreCase only changes the result for the Latin keywords, so "Police" and
        // "MILITARY" are caught as well. Adding a keyword needs only a new string here. It must
        // stay free of spaces to keep the one-field rule described below.
        val banned = listOf("경찰", "소방", "군사", "police", "military", "scanner", "감청", "도청")
        // Only name, band and legalSource are scanned; frequency, country and the URLs are not.
        // Fields are joined with single spaces, and no keyword contains a space, so a match cannot
        // span two fields. The result is empty when nothing matches, and with the entries above it
        // is empty.
        return channels.filter { ch ->
            val combined = "${ch.name} ${ch.band} ${ch.legalSource}"
            // any stops at the first keyword that hits, so a channel that matches several keywords
            // still appears only once in the result. filter keeps declaration order, and map then
            // reduces each kept channel to its id. For example, an entry with band "VHF · Police
            // Scanner" would match "police" first and add its id once, even though "scanner" also
            // matches. The list is rebuilt and the keywords rescanned on every call, because
            // nothing is stored between audits.
            banned.any { combined.contains(it, ignoreCase = true) }
        }.map { it.id }
    }
}
