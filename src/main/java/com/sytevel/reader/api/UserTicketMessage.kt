/*
 * Carries one ticket message as an immutable value, with every field, including the creation time,
 * kept as a string.
 */
package com.sytevel.reader.api

data class UserTicketMessage(
    val id: String,
    val senderType: String,
    val senderEmail: String,
    val messageType: String,
    val message: String,
    val createdAt: String,
)
