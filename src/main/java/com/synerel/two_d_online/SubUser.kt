/*
 * Holds one sub-user's settings and sales totals; only isActive can change in place, and other
 * fields change through the data class's copy().
 */
package com.synerel.two_d_online

data class SubUser(
    val id: Int,
    val parentUserId: Int,
    val displayId: Int,
    val username: String,
    val commissionRate: Int = 0,
    val compensation: Int = 500,
    val tutRatio: Int = 0,
    val password: String = "",
    val numberBrake: Int = 0,
    var isActive: Boolean = true,
    val totalSales: Double = 0.0,
    val commissionAmount: Double = 0.0,
    val netAmount: Double = 0.0
)
