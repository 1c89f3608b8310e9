package com.belretra.pulsar.core

/** 경보 피드의 데이터 형식. */
enum class AlertFeedFormat { RSS, ATOM, MOIS_JSON, KMA_XML, NWS_JSON }
