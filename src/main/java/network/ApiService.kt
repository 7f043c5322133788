/*
 * A Retrofit interface for booking. Each method posts a url-encoded form and returns a Call, which
 * the caller runs with execute or enqueue. Retrofit leaves a null token or uuid out of the form,
 * and card_id travels with every call.
 */
package network

import com.synera.cards.client.models.BookingAppointmentResponse
import com.synera.cards.client.models.BookingSlotResponse
import com.synera.cards.client.models.ResultResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The booking calls, posted as forms under ApiConfig.apiUrl with the account's token and uuid.
 */
interface ApiService {
    /**
     * Every field is sent as a string, offset included, so the caller converts numbers before the
     * call.
     */
    @FormUrlEncoded
    @POST("booking/slots")
    fun getBookingSlots(@Field("token") token: String?, @Field("uuid") uuid: String?,
                        @Field("card_id") cardId: String, @Field("keyword") keyword: String,
                        @Field("offset") offset: String): Call<BookingSlotResponse>

    @FormUrlEncoded
    @POST("booking/slot")
    fun getSlotInfo(@Field("token") token: String?, @Field("uuid") uuid: String?,
                    @Field("card_id") cardId: String, @Field("slot_id") slotId: String): Call<BookingSlotResponse.SlotOneResponse>

    /**
     * The answer is a plain ResultResponse rather than slot data, so the caller fetches the slots
     * again to see the change.
     */
    @FormUrlEncoded
    @POST("booking/join")
    fun joinSlot(@Field("token") token: String?, @Field("uuid") uuid: String?,
                 @Field("card_id") cardId: String, @Field("slot_id") slotId: String,
                 @Field("start_time") startTime: String): Call<ResultResponse>

    @FormUrlEncoded
    @POST("booking/appointments")
    fun getAppointments(@Field("token") token: String?, @Field("uuid") uuid: String?,
                        @Field("card_id") cardId: String): Call<BookingAppointmentResponse>
}
