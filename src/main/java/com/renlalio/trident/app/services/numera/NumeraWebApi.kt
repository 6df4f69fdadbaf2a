package com.renlalio.trident.app.services.numera

/** The account web service (Retrofit). */
interface NumeraWebApi
