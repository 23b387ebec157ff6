package com.zenledor.obfuscated.time

import java.time.Instant

data class TimeRange(val start: Instant, val end: Instant)
