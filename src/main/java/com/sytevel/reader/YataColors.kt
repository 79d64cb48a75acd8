package com.sytevel.reader

import androidx.compose.ui.graphics.Color

// The app's palette: a dark slate background with crimson actions and gold accents.
val YataCrimson = Color(0xFFC41E3A)
val YataGold = Color(0xFFD4AF37)
val YataGoldBright = Color(0xFFFFD75E)
val YataGreen = Color(0xFF2E9E5B)
val YataDarkBg = Color(0xFF0F172A)
val YataCardBg = Color(0xFF1E293B)
val YataBackgroundSlate = Color(0xFF172033)
val YataBorder = Color(0xFF334155)
val YataTextPrimary = Color(0xFFE2E8F0)
val YataTextSecondary = Color(0xFF94A3B8)
