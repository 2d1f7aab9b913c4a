/*
 * Carries a list of Persona values in its prompts field.
 */
package com.calbevan.aikeyboard.data.model

data class PromptsResponse(
    val prompts: List<Persona>
)
