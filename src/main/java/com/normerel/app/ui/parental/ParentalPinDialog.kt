/*
 * Draws the PIN prompt for the request a ParentalGateViewModel holds in pending, and sends every
 * outcome back to it: the typed PIN goes to submitPin, and dismissal or Cancel goes to cancel. The
 * dialog has no open flag of its own. It is on screen exactly while pending is non-null, so
 * closing it means the gate clearing pending.
 */
package com.normerel.app.ui.parental

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

import com.normerel.app.R

/** The PIN prompt of [gate]; shows nothing while no request waits. */
@Composable
fun ParentalPinDialog(gate: ParentalGateViewModel) {
    val waiting by gate.pending.collectAsState()
    // Returning early emits no dialog, so when cancel or a right PIN sets pending to null, the
    // prompt leaves on the next recomposition.
    val request = waiting ?: return
    // Keyed on the channel, so a new request starts with an empty field.
    var pin by remember(request.stream.streamId) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = gate::cancel,
        title = { Text(stringResource(R.string.parental_unlock_title)) },
        text = {
            Column {
                Text(request.stream.name)
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it },
                    label = { Text(stringResource(R.string.parental_pin_hint)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // After a wrong PIN the gate copies the request with wrongPin true; the streamId
                // key is unchanged, so the typed digits stay in the field beside the error.
                if (request.wrongPin) {
                    Text(stringResource(R.string.parental_pin_wrong), color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { gate.submitPin(pin) }) { Text(stringResource(R.string.continue_next)) }
        },
        dismissButton = {
            TextButton(onClick = gate::cancel) { Text(stringResource(R.string.cancel)) }
        },
    )
}
