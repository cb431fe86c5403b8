/*
 * Holds identifying details of a device, its operating system and client, and prints all six
 * fields as one comma-joined line.
 */
package top.myrest.myflow.util

/**
 * Device information (Entity).
 */
data class DeviceInfo(
        val id: String,

        val name: String,

        val version: String,

        val osName: String,

        val osVersion: String,

        val clientId: String
){

    override fun toString(): String {
        return "$id,${name},${version},${osName},${osVersion},${clientId}"
    }
}
