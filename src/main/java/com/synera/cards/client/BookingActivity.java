/*
 * Lists a card's booking appointments and leads to the card's bookable slots. The list is fetched
 * with Retrofit in onResume rather than onCreate, so coming back from the slot or join screens
 * shows fresh data. Each answer replaces the adapter as a whole. The account's stored token and
 * uuid go with every request.
 */
package com.synera.cards.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.models.BookingAppointmentResponse;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.shwepalin.R;

import java.util.ArrayList;

import app.adapter.BookingAppointmentAdapter;
import app.support.ApiClient;
import app.support.AppUtils;
import network.ApiService;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The card's bookings ("card_id", titled "custom_name"): the account's appointments, read again
 * each time the screen shows, and the way to the card's slots.
 */
public class BookingActivity extends ToolAppActivity {
    /**
     * Card id from the "card_id" extra. It scopes the appointment request and is forwarded to the
     * slot screen.
     */
    private String cardId;
    private RecyclerView appointmentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
        cardId = getIntent().getStringExtra("card_id");
        setTitle(getIntent().getStringExtra("custom_name"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appointmentList = findViewById(R.id.rvAppointments);
        appointmentList.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.btBookingSlots).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BookingSlotActivity takes the card id as a string.
                Intent intent = new Intent(BookingActivity.this, BookingSlotActivity.class);
                intent.putExtra("ARG_CARD_ID", cardId);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new service is created from the shared provider on every resume.
        ApiService service = AppUtils.getServiceProvider().create(ApiService.class);
        service.getAppointments(ApiClient.getToken(this), ApiClient.getUuid(this), cardId)
                .enqueue(new Callback<BookingAppointmentResponse>() {
                    @Override
                    public void onResponse(Call<BookingAppointmentResponse> call, Response<BookingAppointmentResponse> response) {
                        ArrayList<BookingAppointmentAdapter.Booking> bookings = new ArrayList<>();
                        // A missing body, as with an error status, or missing data yields an empty
                        // list. The adapter is still set, so the previous appointments are
                        // cleared.
                        if (response.body() != null && response.body().data != null) {
                            for (BookingAppointmentResponse.DataModel appointment : response.body().data) {
                                // Each row keeps this activity for starting screens and the card
                                // id. The last argument is always empty here.
                                bookings.add(new BookingAppointmentAdapter.Booking(BookingActivity.this, appointment, cardId, ""));
                            }
                        }
                        appointmentList.setAdapter(new BookingAppointmentAdapter(bookings));
                    }

                    @Override
                    public void onFailure(Call<BookingAppointmentResponse> call, Throwable t) {
                        // On a network failure the previous list stays on screen and only a toast
                        // is shown.
                        AppUtils.showToast(getString(R.string.MSG_NETWORK_ERROR), BookingActivity.this);
                    }
                });
    }
}
