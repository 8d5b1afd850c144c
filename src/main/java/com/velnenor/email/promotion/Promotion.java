/*
 * Holds one promotion card with its illustrations and operations, and moves them across a Parcel.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them: id,
 * position, title, body, question, illustrations, operations, then visible. Instances sort by
 * ascending position through compareTo.
 */
package com.velnenor.email.promotion;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class for a promotion card.
 * Expected from a xml.
 */
public class Promotion implements Parcelable, Comparable {
    public String id;
    public int position;
    /**
     * Both lists start empty from the no-argument constructor, so they can be iterated even when
     * the xml supplies none.
     */
    public List<Illustration> illustrations;
    public boolean visible;
    public String title;
    public String body;
    public String question;
    public List<Operation> operations;

    public Promotion() {
        this.illustrations = new ArrayList<>();
        this.operations = new ArrayList<>();
    }

    /**
     * Calls this() first so the lists exist, because readTypedList fills a list it is given rather
     * than creating one.
     */
    public Promotion(Parcel in) {
        this();
        id = in.readString();
        position = in.readInt();
        title = in.readString();
        body = in.readString();
        question = in.readString();
        in.readTypedList(illustrations, Illustration.CREATOR);
        in.readTypedList(operations, Operation.CREATOR);
        // visible travels as a byte, 1 for true and 0 for false; any non-zero byte reads back as
        // true.
        visible = in.readByte() != 0x00;
    }

    /**
     * The result is negative when this card's position is lower. Positions 2 and 5 give -3, so
     * sorting puts lower positions first.
     */
    public int compareByPosition(Promotion another) {
        return this.position - another.position;
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException if given anything other than a Promotion.
        return compareByPosition((Promotion) another);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(position);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeString(question);
        // writeTypedList records the list size and writes each element through its own
        // writeToParcel. Illustration.CREATOR and Operation.CREATOR read them back.
        dest.writeTypedList(illustrations);
        dest.writeTypedList(operations);
        dest.writeByte((byte) (visible ? 0x01 : 0x00));
    }

    public static final Creator<Promotion> CREATOR = new Creator<Promotion>() {
        @Override
        public Promotion createFromParcel(Parcel in) {
            return new Promotion(in);
        }

        @Override
        public Promotion[] newArray(int size) {
            return new Promotion[size];
        }
    };

    public static class Illustration implements Parcelable {
        public String id;
        public String url;

        public Illustration() { }

        public Illustration(Parcel in) {
            id = in.readString();
            url = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(url);
        }

        public static final Creator<Illustration> CREATOR = new Creator<Illustration>() {
            @Override
            public Illustration createFromParcel(Parcel in) {
                return new Illustration(in);
            }

            @Override
            public Illustration[] newArray(int size) {
                return new Illustration[size];
            }
        };
    }

    public static class Operation implements Parcelable {
        public String id;
        public String name;
        public String action;

        public Operation() { }

        /**
         * The field order id, name, action must stay the same as in writeToParcel.
         */
        public Operation(Parcel in) {
            id = in.readString();
            name = in.readString();
            action = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeString(action);
        }

        public static final Creator<Operation> CREATOR = new Creator<Operation>() {
            @Override
            public Operation createFromParcel(Parcel in) {
                return new Operation(in);
            }

            @Override
            public Operation[] newArray(int size) {
                return new Operation[size];
            }
        };
    }
}
