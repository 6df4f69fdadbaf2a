/*
 * Gives access to the app's services; its one member supplies the NumeraWebApi client.
 */
package com.renlalio.trident.app.services

import com.renlalio.trident.app.services.numera.NumeraWebApi

interface ApplicationServices {
    fun numeraWebApi(): NumeraWebApi
}
